package inform.agent.schemes.converters.drawio;

import inform.agent.schemes.DrawioReader;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Provides support for parsing a paragraph from an HTML-like structure into
 * lines and parts, where each line contains formatting (alignment, indents,
 * etc.) and each part holds text with font and color details. This class can
 * handle various HTML tags such as {@code <b>}, {@code <i>}, {@code <u>},
 * {@code <strike>}, {@code <sub>}, and {@code <sup>}, as well as style
 * attributes like font-name, font-style, and color.
 */
public class DrawioParagraph {


	/**
	 * The default font name used when none is specified.
	 */
	public static final String DEFAULT_FONT_NAME = "Helvetica";

	/**
	 * A list of parsed lines from the paragraph.
	 */
	private final ArrayList<DrawioLine> lines;

	/**
	 * The last line spacing multiplier found in the paragraph.
	 */
	private double lineSpacing = 1.2;

	/**
	 * Default delimiter.
	 */
	private static final String DELIMITER = "\n";

	/**
	 * Maps text nodes made from split text to the text node they were taken from.
	 */
	private final Map<TextNode, TextNode> textSources = new IdentityHashMap<>();

	/**
	 * Represents a parsed line in the paragraph, containing zero or more parts.
	 */
	public static class DrawioLine {

		/**
		 * Holds formatting information for this line.
		 */
		private DrawioParagraphLine paragraphLine;

		/**
		 * The parts (text segments) in this line.
		 */
		private final ArrayList<DrawioPart> parts;


		/**
		 * Constructs an empty DrawioLine.
		 */
		public DrawioLine() {
			this.parts = new ArrayList<>();
			this.paragraphLine = new DrawioParagraphLine();
		}


		/**
		 * Returns the paragraph line formatting data.
		 *
		 * @return the DrawioParagraphLine instance
		 */
		public DrawioParagraphLine getParagraphLine() {
			return paragraphLine;
		}


		/**
		 * Sets the paragraph line formatting data.
		 *
		 * @param paragraphLine the DrawioParagraphLine instance
		 */
		public void setParagraphLine(DrawioParagraphLine paragraphLine) {
			this.paragraphLine = paragraphLine;
		}


		/**
		 * Adds a part to this line.
		 *
		 * @param part the part to add
		 */
		public void addPart(DrawioPart part) {
			parts.add(part);
		}


		/**
		 * Returns the list of parts in this line.
		 *
		 * @return the ArrayList of DrawioPart
		 */
		public ArrayList<DrawioPart> getParts() {
			return parts;
		}
	}


	/**
	 * Represents the formatting information (paragraph-level) for a DrawioLine.
	 */
	public static class DrawioParagraphLine {

		/**
		 * Text alignment: -1 = not set, 0 = left (or other), 1 = right, 2 = center.
		 */
		public byte align = -1;
		/**
		 * Indentation of the first line.
		 */
		public double firstIndent;
		/**
		 * Left indentation.
		 */
		public double leftIndent;
		/**
		 * Right indentation.
		 */
		public double rightIndent;
		/**
		 * Space before the paragraph.
		 */
		public double spaceBefore;
		/**
		 * Space after the paragraph.
		 */
		public double spaceAfter;
		/**
		 * Line spacing multiplier.
		 */
		public double lineSpacing = 1.2;
	}


	/**
	 * Represents a text fragment (part) within a line, containing font and
	 * formatting details.
	 */
	public static class DrawioPart {

		/**
		 * The text content of this part.
		 */
		public String text;

		/**
		 * The font name (e.g., Helvetica ...).
		 */
		public String fontName;

		/**
		 * Font style flags: 1 = bold, 2 = italic, 4 = underline, 8 = strike.
		 */
		public byte fontStyle;

		/**
		 * Font color (RGB).
		 */
		public Color fontColor;

		/**
		 * Font background color (RGB).
		 */
		public Color fontBgColor;

		/**
		 * Font height in millimeters.
		 */
		public double fontHeight;

		/**
		 * Subscript/superscript flag: 0 = none, 1 = subscript, 2 = superscript.
		 */
		public byte ssScript;
	}


	/**
	 * Constructs a DrawioParagraph by parsing the given text, which may embed
	 * HTML-like tags and inline styles. It extracts lines and parts from the
	 * text, applying font, color, and formatting properties.
	 *
	 * @param label the text (possibly with HTML tags/styles) to parse
	 */
	public DrawioParagraph(Object label) {
		this.lines = new ArrayList<>();

		// The label is cast without a check, so a non-String label throws ClassCastException and a
		// null label fails in the parser.
		String text = (String) label;
		Document document = Jsoup.parse(text);
		Element body = document.body();

		// Parse all top-level children
		this.parseChildren(body.childNodes());
	}


	/**
	 * Parses the given child nodes of an element, collecting text parts and
	 * applying any relevant inline styles or tags.
	 *
	 * @param children the list of child nodes to parse
	 */
	private void parseChildren(List<Node> children) {

		// start with brand-new line
		DrawioLine line = new DrawioLine();

		// child are either text or elements with inline tags or styles
		for (Node node : children) {

			// find line height for node
			this.searchLineHeight(node);

			// A fresh list per top-level child keeps the delimiter markers of one child from
			// splitting lines of another.
			List<TextNode> textNodes = new ArrayList<>();

			// recursively traverse this node's children and add to the list of text nodes
			this.collectTextNodes(node, textNodes);

			// determine if node is a block element (<div>, <p>, <br>, <h1>..)
			Element element = ((node instanceof Element) ? (Element) node : null);
			String tagName = ((element != null) ? element.tagName() : null);

			// start a new virtual line if
			// - current node is block element
			// - and current line is not empty (a br starts a new line in any case).
			// line was submitted previously when virtual line was to be started
			// Uses the display:block rule for elements to start a new line. br tags also can cause a new line
			if (element != null && this.isBlockElement(tagName) && (!line.parts.isEmpty() || "br".equals(tagName))) {
				// A block element closes the current line only when that line has parts, while a
				// br always closes it, so consecutive breaks keep their empty lines.
				line = this.startNewLine(line);
			}

			// is this node some text?
			// example: the paragraph ends with underlined text <p>the text<u>underlined</u></p>
			if (!textNodes.isEmpty()) {

				//text nodes contain line breaks
				TEXTNODES:
				for (TextNode textNode : textNodes) {

					String text = textNode.getWholeText();

					// Only a text node that is exactly the delimiter starts a new line; these
					// markers come from collectTextNodes and addTextNode.
					if (DELIMITER.equals(text)) {

						// a block or break element was found: start new virtual line
						line = this.startNewLine(line);

						continue TEXTNODES;
					}

					// this is the real text
					DrawioPart part = new DrawioPart();

					// assign mxgraph text without tags to this part
					part.text = text;

					// parse the formatting tags for this part and fill the rest of the instance's fields
					this.searchPartTags(part, textNode);

					// add the part (a TextNode with formatting)
					line.addPart(part);
				}

				// find possible line formatting attributes inside this node
				DrawioParagraphLine paragraphLine = new DrawioParagraphLine();
				// Line formatting is read from the top-level node only, and it replaces the line's
				// formatting after its parts are added, so a later child on the same line
				// overwrites an earlier one.
				this.searchParagraphLineTags(paragraphLine, node);

				// line complete. set the line text formatting data
				line.setParagraphLine(paragraphLine);

			} else if (node instanceof TextNode) {

				// direct text without html tags in paragraph
				DrawioPart part = new DrawioPart();

				// assign mxgraph text without tags to this part
				part.text = ((TextNode) node).text();

				// part with empty formatting.
				line.addPart(part);
			}
		}

		// submit last line (may contain empty part)
		if (!line.parts.isEmpty()) {
			// A trailing line without parts is dropped, so an empty label yields no lines at all.
			this.lines.add(line);
		}
	}

	/**
	 * Adds the current line to the list of lines and starts a new empty line.
	 *
	 * @param line        current initialized line
	 * @return new line
	 */
	private DrawioLine startNewLine(DrawioLine line) {
		// The line is added even when it has no parts, so consecutive delimiter markers produce
		// empty lines that keep blank rows.
		this.lines.add(line);
		return new DrawioLine();
	}


	// todo: parsing the style string with regex. this is ugly but it works
	//  this should be done differently.
	//  look up these two style strings meaning and think about a design how to parse it the std-java way

	/**
	 * Searches the current element for paragraph-level style attributes
	 * (e.g., margin, text-indent, text-align) and updates the corresponding
	 * DrawioParagraphLine object.
	 *
	 * @param line the DrawioParagraphLine whose fields will be updated
	 * @param node the node to inspect for style attributes
	 */
	private void searchParagraphLineTags(DrawioParagraphLine line, Node node) {

		// node is only element, no TextNode
		if (node instanceof TextNode) {
			return;
		}

		Element element = (Element) node;
		Attributes attrs = element.attributes();

		String key = attrs.get("style");
		// Attributes.get returns an empty string for a missing key, so this check also covers
		// elements without a style attribute.
		if (key.equals("")) {
			return;
		}

		String[] properties = key.split(";");
		for (String prop : properties) {
			// Matching uses contains in this order, so a property name that holds another one is
			// caught by the first branch that fits.
			if (prop.contains("text-align")) {
				line.align = this.searchTextAlign(prop);
			} else if (prop.contains("margin-left")) {
				line.leftIndent = this.searchSize("margin-left", prop);
			} else if (prop.contains("margin-right")) {
				line.rightIndent = this.searchSize("margin-right", prop);
			} else if (prop.contains("text-indent")) {
				line.firstIndent = this.searchSize("text-indent", prop);
			} else if (prop.contains("margin-top")) {
				line.spaceBefore = this.searchSize("margin-top", prop);
			} else if (prop.contains("margin-bottom")) {
				line.spaceAfter = this.searchSize("margin-bottom", prop);
			} else if (prop.contains("line-height")) {
				// The line-height is read from the whole style attribute and kept in the shared
				// field, so a value without a percent sign leaves the last parsed spacing in
				// place.
				this.searchLineHeight(node);
				line.lineSpacing = this.lineSpacing;
			}
		}
	}


	/**
	 * Searches the ancestors of the given TextNode for HTML-like tags
	 * (<b>, <i>, <u>, <strike>, <sub>, <sup>, <h1>..<h6>, <span> or <font>) and updates the
	 * provided DrawioPart with the corresponding formatting information.
	 *
	 * @param part     the DrawioPart to update
	 * @param textNode the TextNode whose ancestor tags should be searched
	 */
	private void searchPartTags(DrawioPart part, TextNode textNode) {

		Element element;

		// traverse up the element tree
		Node node = this.textSources.getOrDefault(textNode, textNode);
		// The walk goes up to the document root, so every ancestor adds to the style; a repeated b
		// tag adds 1 twice and the bits no longer stand apart.
		while (node.hasParent()) {
			node = node.parentNode();
			// The cast holds because a parent node in jsoup is always an element; the document
			// itself is one.
			element = (Element) node;
			switch (element.tagName()) {
				case "b" -> part.fontStyle += 1;
				case "i" -> part.fontStyle += 2;
				case "u" -> part.fontStyle += 4;
				case "strike" -> part.fontStyle += 8;
				case "sub" -> part.ssScript = 1;
				case "sup" -> part.ssScript = 2;
				case "h1" -> {
					// A heading sets the bold bit with the increment, so an h1 inside b gives 2
					// and not 1.
					part.fontStyle++;
					// The heights are millimeters; 6.096 mm is 24 px at 3.937 px per mm, and h6
					// 2.032 mm is 8 px.
					part.fontHeight = 6.096;
				}
				case "h2" -> {
					part.fontStyle++;
					part.fontHeight = 4.572;
				}
				case "h3" -> {
					part.fontStyle++;
					part.fontHeight = 3.556;
				}
				case "h4" -> {
					part.fontStyle++;
					part.fontHeight = 3.048;
				}
				case "h5" -> {
					part.fontStyle++;
					part.fontHeight = 2.54;
				}
				case "h6" -> {
					part.fontStyle++;
					part.fontHeight = 2.032;
				}
				case "span", "font" -> {
					// Inner elements are met first, so values they set are kept.
					boolean colorSet = part.fontColor != null;
					if (part.fontName == null && element.hasAttr("face")) {
						Attribute attr = element.attribute("face");
						part.fontName = attr.getValue();
					}

					if (element.hasAttr("style")) {
						Attribute attr = element.attribute("style");
						String value = attr.getValue();
						String[] s = value.split(";");
						for (String style : s) {
							style = style.trim();
							// todo: get more properties
							if (style.startsWith("font-size") && part.fontHeight == 0) {
								part.fontHeight = this.searchSize("font-size", style);
							}
							if (style.startsWith("background-color") && part.fontBgColor == null) {
								part.fontBgColor = this.searchColor(style);
							}
							if (style.startsWith("color") && !colorSet) {
								part.fontColor = this.searchColor(style);
							}
						}
					}

					// The color attribute is checked after the style, so it wins over a style
					// color on the same element.
					if (!colorSet && element.hasAttr("color")) {
						Attribute attr = element.attribute("color");
						part.fontColor = DrawioReader.asColor(attr.getValue());
					}
				}
			}
		}
	}


	/**
	 * Searches the given node for a line-height percentage in its style attribute
	 * and sets it as a proportion (percentage / 100) if found. The result is stored
	 * in the 'lineSpacing' field.
	 *
	 * @param node the node to inspect for a line-height value
	 */
	private void searchLineHeight(Node node) {

		// element has style attribute
		if (node.hasAttr("style")) {
			String style = node.attr("style");

			// the style contains a line-height property
			if (style.contains("line-height")) {

				// extract the line height percentage (%) from style
				Pattern pattern = Pattern.compile("line-height:\\s*(\\d+)%");
				// Only whole-percent values match; a value such as 1.5 or 150px leaves lineSpacing
				// unchanged.
				Matcher matcher = pattern.matcher(style);

				if (matcher.find()) {
					String fontSize = matcher.group(1);

					// set value as proportion (factor)
					this.lineSpacing = Integer.parseInt(fontSize) / 100.0;
				}
			}
		}
	}


	/**
	 * Searches the provided HTML-like string for an RGB color in the form
	 * "rgb(R, G, B)" and returns a corresponding java.awt.Color if found.
	 *
	 * @param html the inline string potentially containing an RGB color
	 * @return the matched Color, or null if no RGB color is found
	 * @throws NumberFormatException if the RGB string cannot be parsed
	 */
	private Color searchColor(String html) {
		// search for rgb() code
		int start = html.indexOf("rgb(");
		// The first closing parenthesis in the string is used, so it must belong to the rgb call
		// that follows.
		int end = html.indexOf(")");

		// no color in style string
		if (start == -1) {
			return null;
		}

		String rgbStr = html.substring(start + 4, end); // remove rgb(...)
		String[] parts = rgbStr.split(",\\s*");

		int cnt = parts.length;
		for (int i = 0; i < cnt; i++) {
			parts[i] = parts[i].trim();
		}

		// An rgba value with four parts is parsed, but only the first three parts are used; a
		// value above 255 makes Color throw IllegalArgumentException.
		int[] rgb = Arrays.stream(parts)
				.mapToInt(Integer::parseInt)
				.toArray();

		return new Color(rgb[0], rgb[1], rgb[2]);
	}


	/**
	 * Searches the provided inline string for a "text-align" property and maps
	 * 'right' to 1, 'center' to 2 and any other value to 0. Returns -1 if no
	 * alignment is found.
	 *
	 * @param html the inline string containing a possible "text-align" property
	 * @return an integer code representing the alignment, or -1 if not found
	 */
	private byte searchTextAlign(String html) {
		// search for text-align property
		Pattern pattern = Pattern.compile("text-align:\\s*(\\w+)");
		Matcher matcher = pattern.matcher(html);

		if (matcher.find()) {
			// extract the text-align value
			String textAlign = matcher.group(1);
			return switch (textAlign) {
				case "right" -> 1;
				case "center" -> 2;
				default -> 0;
			};
		}

		return -1;
	}


	/**
	 * Extracts a pixel value from an inline string for a specified property
	 * (such as "font-size: 45px") and converts it from pixels to millimeters
	 * (about 3.937 px per mm). Returns 0.0 if no valid size is found.
	 *
	 * @param property the name of the property to search (e.g. "font-size")
	 * @param html     the inline string containing the property
	 * @return the size in millimeters, or 0.0 if not found
	 * @throws NumberFormatException if the extracted number cannot be parsed
	 */
	private double searchSize(String property, String html) {

		// search for property
		Pattern pattern = Pattern.compile(property + ":\\s*(\\d+)px");
		// Only integer pixel values match; em, pt or decimal sizes return 0.
		Matcher matcher = pattern.matcher(html);

		// property found
		if (matcher.find()) {

			// extract the pixel value
			String fontSize = matcher.group(1);
			// The divisor is pixels per millimeter at 100 dpi, so 45 px gives about 11.43 mm.
			return Integer.parseInt(fontSize) / 3.937007874015748;
		}

		return 0;
	}


	/**
	 * Recursively traverses each node in the given list and all of its child nodes,
	 * collecting text nodes into textNodes. Inserts newline markers for block-level
	 * elements to split text into separate lines.
	 *
	 * @param node      the root node to traverse for text
	 * @param textNodes the list in which collected text nodes will be stored
	 */
	private void collectTextNodes(Node node, List<TextNode> textNodes) {

		if (node instanceof TextNode) {
			// a direct TextNode "b..." was passed
			this.addTextNode((TextNode) node, textNodes);
			return;
		}

		// node is an element
		for (Node child : node.childNodes()) {

			// A text child goes through the TextNode branch of this method, so that newlines
			// inside it are split into markers.
			if (child instanceof TextNode) {
				// collect text-elements from node's children
				this.collectTextNodes(child, textNodes);
			} else {

				// node is a children node element such as <b>, <u>, <i>
				int childSize = child.childNodeSize();

				// Empty elements such as br are not descended into, but they still add the block
				// marker below.
				if (childSize > 0) {
					// traverse node's children nodes
					this.collectTextNodes(child, textNodes);
				}

				// if node is a block element (also <br>) make a new line by
				// adding a newline marker here
				Element el = (child instanceof Element) ? (Element) child : null;
				if (el != null && this.isBlockElement(el.tagName())) {
					// The marker goes after the element's own text, so the break falls at the end
					// of the block.
					textNodes.add(new TextNode(DELIMITER));
				}
			}
		}
	}


	/**
	 * Adds the text content of the given TextNode to the textNodes list. If the
	 * text contains line breaks, splits the text into multiple TextNodes, inserting
	 * newline markers in between.
	 *
	 * @param textNode  the TextNode whose text may include line breaks
	 * @param textNodes the list in which to store this (split) TextNode
	 */
	private void addTextNode(TextNode textNode, List<TextNode> textNodes) {

		// text from label may contain line breaks
		String text = textNode.getWholeText();
		if (!text.contains(DELIMITER)) {
			// no line break in text
			textNodes.add(textNode);

		} else {

			// split the text node at each newline character
			String[] lines = text.split(DELIMITER, -1);
			for (int i = 0; i < lines.length; i++) {
				TextNode linePart = new TextNode(lines[i]);
				this.textSources.put(linePart, textNode);
				textNodes.add(linePart);
				if (i < lines.length - 1) {
					textNodes.add(new TextNode(DELIMITER));
				}
			}
		}
	}


	/**
	 * Determines whether the given tag name corresponds to a block-level HTML element
	 * that typically starts on a new line (e.g., div, p, h1, li).
	 *
	 * @param blockElement the HTML tag name to check
	 * @return true if it is a block-level tag, otherwise false
	 */
	private boolean isBlockElement(String blockElement) {
		// The list is built again on each call; the name must be lower case as jsoup gives it.
		return List.of("div", "p", "br", "h1", "h2", "h3", "h4", "h5", "h6", "li", "ul", "ol", "blockquote", "pre")
				.contains(blockElement);
	}


	//<editor-fold defaultstate="collapsed" desc="getter & setter">
	public ArrayList<DrawioLine> getLines() {
		return lines;
	}


	public double getLineSpacing() {
		return lineSpacing;
	}
	//</editor-fold>
}
