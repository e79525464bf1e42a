/*
 * Converts a tagged binary document stream into one HTML page. generate walks the top-level tags:
 * content streams are rendered into an in-memory body buffer, while style streams fill the text,
 * paragraph and list style lists held on the instance. The head is written only after the whole
 * stream is read, with a CSS block built from the collected styles, so styles may come before or
 * after content. Open paragraph, list and list-item state lives in the
 * DocumentGeneratorStringBuilder, and the open and close helpers keep those tags balanced.
 * Subclasses decide how pictures become src URLs.
 */
package inform.agent.web;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.web.utils.ClientFont;
import inform.agent.web.utils.HtmlUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

public abstract class DocumentGenerator {
	/**
	 * CSS text style keyed by its id; each field keeps its default until a tag in the style stream
	 * sets it.
	 */
	private static class TextStyle {
		int id;
		ClientFont font = new ClientFont();
		// 536870911 marks a color that is not set
		int background = 536870911;
		int subSuperScriptType = DocumentGeneratorConsts.SSS_NORMAL;
		int libId = 0;
		boolean jump = false;

		public TextStyle(int id) {
			this.id = id;
		}

		/**
		 * Writes CSS declarations only, without selector or braces, which generateCSS supplies.
		 * Sub- and superscript text is shrunk to three quarters of the font size and rounded, e.g.
		 * size 10 gives round(7.5) = 8, written as 8.0pt, while normal text writes 10.0pt.
		 */
		public void generate(Appendable out) throws IOException {
			out.append("background-color:").append(HtmlUtils.vColor(background)).append(";\n");
			out.append("font-family:").append(HtmlUtils.htmlEnquote(font.getName())).append(";\n");
			out.append("font-size:").append(Double.toString(subSuperScriptType == DocumentGeneratorConsts.SSS_NORMAL
					? (double) font.getSize() : Math.round(font.getSize() * 0.75))).append("pt;\n");
			out.append("color:").append(HtmlUtils.vColor(font.getColor())).append(";\n");
			// style bits: 1 bold, 2 italic, 4 underline
			out.append("font-weight:").append((font.getStyle() & 1) != 0 ? "bold" : "normal").append(";\n");
			out.append("font-style:").append((font.getStyle() & 2) != 0 ? "italic" : "normal").append(";\n");

			// A style flagged as jump is underlined even when the font's underline bit is clear.
			out.append("text-decoration:").append(
					((font.getStyle() & 4) != 0) || jump ? "underline" : "none").append(";\n");
			// At most one of these two lines emits text; for normal styles both append an empty
			// string.
			out.append(subSuperScriptType == DocumentGeneratorConsts.SSS_SUB_SCRIPT ? "vertical-align: sub;" : "");
			out.append(subSuperScriptType == DocumentGeneratorConsts.SSS_SUPER_SCRIPT ? "vertical-align: super;" : "");
		}
	}

	private static class ParagraphStyle {
		int id;
		int align = 0;
		int firstIndent = 0;
		int leftMargin = 0;
		int rightMargin = 0;
		int topMargin = 0;
		int bottomMargin = 0;
		int lineSpacing = 0;
		int lineSpacingType = 0;
		int libId = 0;

		public ParagraphStyle(int id) {
			this.id = id;
		}

		/**
		 * align values 1, 2 and 3 map to right, center and justify; any other value, including the
		 * default 0, gives left. Text indent is written only when positive, while all four margins
		 * are always written in px.
		 */
		public void generate(Appendable out) throws IOException {
			out.append("text-align:");
			switch (align) {
			case 1:
				out.append("right");
				break;
			case 2:
				out.append("center");
				break;
			case 3:
				out.append("justify");
				break;
			default:
				out.append("left");
			}
			out.append(";\n");
			if (firstIndent > 0) {
				out.append("text-indent:").append(Integer.toString(firstIndent)).append("px;\n");
			}
			out.append("margin-top:").append(Integer.toString(topMargin)).append("px;\n");
			out.append("margin-bottom:").append(Integer.toString(bottomMargin)).append("px;\n");
			out.append("margin-left:").append(Integer.toString(leftMargin)).append("px;\n");
			out.append("margin-right:").append(Integer.toString(rightMargin)).append("px;\n");
		}
	}

	/**
	 * One nesting level of a list style; writeMarkerItem reads type to choose between ul and ol.
	 */
	private static class ListStyleLevel {
		int type;
		String formatString;

		public ListStyleLevel(int type) {
			this.type = type;
		}
	}

	private static class ListStyle {
		int id;
		String name;
		/**
		 * Indexed by marker level: entry 0 is the top level, and so on.
		 */
		ArrayList<ListStyleLevel> levels = new ArrayList<>();

		public ListStyle(int id) {
			this.id = id;
		}
	}

	/**
	 * Embedded in every generated CSS class name, e.g. key "a" and text style 3 give ts_a_3, and
	 * paragraph style 3 gives ps_a_3.
	 */
	private final String styleKey;
	/**
	 * Counts embedded pictures over the life of the instance; it grows by one for each
	 * picture-content tag.
	 */
	private int imageIndex = 0;

	private ArrayList<TextStyle> textStyles = new ArrayList<>();
	private ArrayList<ParagraphStyle> paragraphStyles = new ArrayList<>();
	private ArrayList<ListStyle> listStyles = new ArrayList<>();
	/**
	 * Set from tag 4 of the styles stream.
	 */
	private double styleLib = 0;

	public DocumentGenerator(String styleKey) {
		this.styleKey = styleKey;
	}

	/**
	 * The whole stream is read before anything is printed, because the CSS in the head needs every
	 * style. Top-level tags other than 1 and 2 are skipped. The title is HTML-escaped, and a null
	 * title leaves out the title element.
	 */
	public void generate(TaggedReader reader, PrintWriter out, String title) throws IOException, TaggedReaderException, InformException {
		DocumentGeneratorStringBuilder body = new DocumentGeneratorStringBuilder();

		while (reader.getNextTag() != 0) {
			switch (reader.getCurrentTag()) {
			case 1:
				writeDocData(reader.getSubStreamReader(), body);
				break;
			case 2:
				readStyles(reader.getSubStreamReader());
				break;
			}
		}

		out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 3.2 Final//RU\">");
		out.println("<html>");
		out.println("<head>");
		if (title != null) {
			out.println(String.format("<title>%s</title>", HtmlUtils.htmlEnquote(title)));
		}
		out.println("<style type='text/css'>");
		generateCSS(out);
		out.println("</style>");
		out.println("</head>");
		out.println("<body bgcolor='white'>");
		out.println(body.toString());
		out.println("</body>");
		out.println("</html>");
	}

	/**
	 * Dispatches style sub-streams by tag and skips unknown tags. Repeated style blocks append to
	 * the existing lists rather than replacing them.
	 */
	private void readStyles(TaggedReader reader) throws IOException, TaggedReaderException {
		while (reader.getNextTag() != 0) {
			switch (reader.getCurrentTag()) {
			case 1:
				readTextStyles(reader.getStreamReader());
				break;
			case 2:
				readParagraphStyles(reader.getStreamReader());
				break;
			case 3:
				readListStyles(reader.getStreamReader());
				break;
			case 4:
				styleLib = reader.getNodeID();
				break;
			}
		}
	}

	/**
	 * Renders one content stream into dest; it is also used for each table cell's content. Tags
	 * without a case, such as 2 and 9, are skipped.
	 */
	private void writeDocData(TaggedReader reader, DocumentGeneratorStringBuilder dest) throws IOException, TaggedReaderException,
			InformException {
		while (reader.getNextTag() != 0) {
			switch (reader.getCurrentTag()) {
			case 1:
				writeTextItem(reader.getSubStreamReader(), dest);
				break;
			case 3:
				writePictureItem(reader.getSubStreamReader(), dest);
				break;
			case 4:
				writeHypertextItem(reader.getSubStreamReader(), dest);
				break;
			case 5:
				writeTableItem(reader.getSubStreamReader(), dest);
				break;
			case 6:
				writeTabItem(reader.getSubStreamReader(), dest);
				break;
			case 7:
				writeMarkerItem(reader.getSubStreamReader(), dest);
				break;
			case 8:
				writePageBreakItem(dest);
				break;
			case 10:
				writeCheckPointItem(reader.getSubStreamReader(), dest);
				break;
			}
		}
	}

	/**
	 * Text styles become class selectors usable on any element, while paragraph styles are limited
	 * to p elements; rules follow the order in which styles were read.
	 */
	private void generateCSS(Appendable out) throws IOException {
		for (TextStyle x : textStyles) {
			out.append('.').append(getCssTextStyleName(x.id)).append(" {\n");
			x.generate(out);
			out.append("}\n");
		}
		for (ParagraphStyle x : paragraphStyles) {
			out.append("p.").append(getCssParagraphStyleName(x.id)).append(" {\n");
			x.generate(out);
			out.append("}\n");
		}
	}

	private String getCssTextStyleName(int styleNo) {
		return "ts_" + styleKey + "_" + styleNo;
	}
	
	private String getCssParagraphStyleName(int paraNo) {
		return "ps_" + styleKey + "_" + paraNo;
	}

	/**
	 * Tag 4 starts a new style and flushes the previous one, so attribute tags apply to the latest
	 * id, and the final style is flushed after the loop. Attribute tags must follow a tag 4 that
	 * creates the style.
	 */
	private void readTextStyles(TaggedReader reader) throws IOException, TaggedReaderException {
		TextStyle style = null;
		while (reader.getNextTag() != 0) {
			switch (reader.getCurrentTag()) {
			case 4:
				if (style != null) {
					textStyles.add(style);
				}
				style = new TextStyle(reader.getInt());
				break;

			case 1:
				style.font.load(reader.getRaw());
				break;

			case 2:
				style.background = reader.getInt();
				break;

			case 5:
				style.subSuperScriptType = reader.getInt();
				break;

			case 6:
				style.libId = reader.getInt();
				break;

			case 7:
				style.jump = true;
				break;
			}
		}
		if (style != null) {
			textStyles.add(style);
		}
	}

	/**
	 * Same pattern as readTextStyles, except that tag 9 starts a new style; every other tag must
	 * follow one.
	 */
	private void readParagraphStyles(TaggedReader reader) throws IOException, TaggedReaderException {
		ParagraphStyle style = null;

		while (reader.getNextTag() != 0) {
			switch (reader.getCurrentTag()) {
			case 1:
				style.align = reader.getInt();
				break;
			case 2:
				style.leftMargin = reader.getInt();
				break;
			case 3:
				style.rightMargin = reader.getInt();
				break;
			case 4:
				style.topMargin = reader.getInt();
				break;
			case 5:
				style.bottomMargin = reader.getInt();
				break;
			case 6:
				style.firstIndent = reader.getInt();
				break;
			case 7:
				style.lineSpacing = reader.getInt();
				break;
			case 8:
				style.lineSpacingType = reader.getInt();
				break;
			case 9:
				if (style != null) {
					paragraphStyles.add(style);
				}
				style = new ParagraphStyle(reader.getInt());
				break;
			case 10:
				style.libId = reader.getInt();
				break;
			}
		}
		if (style != null) {
			paragraphStyles.add(style);
		}
	}

	/**
	 * Tag 1 starts a style; name and level tags are ignored until one exists. Level sub-streams
	 * add levels in order, so a level's list index is the nesting level writeMarkerItem looks up;
	 * a format string with no preceding type tag is dropped.
	 */
	private void readListStyles(TaggedReader reader) throws IOException, TaggedReaderException {
		ListStyle style = null;
		boolean std = false;
		while (reader.getNextTag() != 0) {
			switch (reader.getCurrentTag()) {
			case 1:
				if (style != null) {
					listStyles.add(style);
				}
				style = new ListStyle(reader.getInt());
				break;
			case 2:
				if (style != null) {
					style.name = reader.getAnsi();
				}
				break;
			case 3:
				if (style != null) {
					TaggedReader subReader = reader.getStreamReader();
					ListStyleLevel level = null;
					while (subReader.getNextTag() != 0) {
						switch (subReader.getCurrentTag()) {
						case 1:
							level = new ListStyleLevel(subReader.getInt());
							style.levels.add(level);
							break;
						case 2:
							if (level != null) {
								level.formatString = subReader.getString();
							}
							break;
						}
					}
				}
				break;
			case 4:
				std = true;
				break;
			}
		}
		if (style != null) {
			listStyles.add(style);
		}
	}

	/**
	 * Emits the stored closing text, which is "</p>" while a paragraph is open, and then resets it
	 * to empty.
	 */
	private void closePrevParagraph(DocumentGeneratorStringBuilder dest) {
		if (dest.isPrgrStarted()) {
			dest.append(dest.getPrgrStarted());
		}
		dest.setPrgrStarted("");
	}

	/**
	 * An open list item means the current text sits inside a list, so the whole list is closed
	 * first. Then any open paragraph is ended and a new p with the paragraph style's class is
	 * begun, with "</p>" recorded as its closing text.
	 */
	private void closePrevParagraphAndStartNew(DocumentGeneratorStringBuilder dest, int paraNo) {
		if (dest.isMarkerStarted()) {
			closeList(dest);
		}
		closePrevParagraph(dest);
		dest.append(String.format("<p class=\"%s\">", getCssParagraphStyleName(paraNo)));
		dest.setPrgrStarted("</p>");
	}

	/**
	 * Ends the paragraph inside the current list item before closing the li.
	 */
	private void closePrevMark(DocumentGeneratorStringBuilder dest) {
		closePrevParagraph(dest);
		dest.append("</li>");
		dest.setMarkerStarted(false);
	}

	/**
	 * Closes any open item, then the recorded ul or ol, and clears the recorded tag so a second
	 * call emits no list end tag.
	 */
	private void closeList(DocumentGeneratorStringBuilder dest) {
		if (dest.isMarkerStarted()) {
			closePrevMark(dest);
		}
		if (!dest.getLastListTag().isEmpty()) {
			dest.append("</").append(dest.getLastListTag()).append(">");
		}
		dest.setLastListTag("");
	}

	/**
	 * Cell attributes build up until tag 2 emits the cell; tag 1 resets them, with colors falling
	 * back to the table's. Tag 3 carries the row number, and a tr is opened only when it differs
	 * from the previous cell's. Because rowStarted starts true, the first cell always opens a row
	 * even without tag 3.
	 */
	private void writeTableData(TaggedReader reader, DocumentGeneratorStringBuilder dest, int tBgColor, int tBrColor)
			throws IOException, TaggedReaderException, InformException {
		boolean rowStarted = true;
		boolean first = true;
		int prevRowNo = -1;
		int width = -1;
		int height = -1;
		int rowspan = 1;
		int colspan = 1;
		int bgColor = 536870911;
		int brColor = 536870911;
		int borders = 0;
		DocumentGeneratorStringBuilder cellData = null;

		while (reader.getNextTag() != 0) {
			switch (reader.getCurrentTag()) {
			case 1:
				width = -1;
				height = -1;
				rowspan = 1;
				colspan = 1;
				bgColor = tBgColor;
				brColor = tBrColor;
				borders = 0;
				break;
			// Cell content is rendered with the same item writers into its own buffer. Tag 1 does
			// not clear it, so it holds the last rendered content until the next tag 10.
			case 10:
				cellData = new DocumentGeneratorStringBuilder();
				writeDocData(reader.getSubStreamReader(), cellData);
				break;
			case 5:
				width = reader.getInt();
				break;
			case 6:
				height = reader.getInt();
				break;
			case 7:
				rowspan = reader.getInt();
				break;
			case 8:
				colspan = reader.getInt();
				break;
			case 3:
				int tmp = reader.getInt();
				rowStarted = prevRowNo != tmp;
				prevRowNo = tmp;
				break;
			case 11:
				// The not-set color marker keeps the table default instead of overriding it.
				int bg = reader.getInt();
				if (bg != 536870911) {
					bgColor = bg;
				}
				break;
			case 12:
				int br = reader.getInt();
				if (br != 536870911) {
					brColor = br;
				}
				break;
			case 9:
				borders = reader.getInt();
				break;

			case 2:
				// on new row prepare some stuff
				if (rowStarted) {
					// The first row gets no leading </tr>; each row is closed when the next one
					// opens, and the last one after the loop.
					dest.append(first ? "" : "</tr>\n").append("<tr>\n");
				}

				String styleStr = String.format("style=\"padding:0px; border-width: 1px; border-style:solid; background-color: %s; border-color: %s;",
						HtmlUtils.vColor(bgColor), HtmlUtils.vColor(brColor));
				// borders packs one byte per side: bits 0-7 left, 8-15 right, 16-23 top, 24-31
				// bottom, and any nonzero byte draws that side. E.g. 0x00FF00FF draws left and top
				// and hides right and bottom.
				styleStr += (borders & 0xFF) != 0 ? "border-left-style: solid; border-left-width:1px;" : "border-left-style: hidden;";
				styleStr += ((borders >> 8) & 0xFF) != 0 ? "border-right-style: solid; border-right-width:1px;" : "border-right-style: hidden;";
				styleStr += ((borders >> 16) & 0xFF) != 0 ? "border-top-style: solid; border-top-width:1px;" : "border-top-style: hidden;";
				styleStr += ((borders >> 24) & 0xFF) != 0 ? "border-bottom-style: solid; border-bottom-width:1px;" : "border-bottom-style: hidden;";
				styleStr += "\"";
				String whString = "";
				// Width and height start at -1, which is not 0, so without tags 5 and 6 they are
				// written as -1; only an explicit 0 leaves them out.
				if (width != 0) {
					whString += "width=" + width;
				}
				if (height != 0) {
					whString += " height=" + height;
				}
				dest.append(String.format("<td %s colspan=%s rowspan=%s %s >%s</td>\n", whString, colspan, rowspan, styleStr,
						cellData == null ? "" : cellData.toString()));

				first = false;
				break;
			}
		}
		// Closes the last row; it is written even when no cell was emitted.
		dest.append("</tr>\n");
	}

	/**
	 * Table colors are passed in when tag 4 is read, so tags 11 and 12 set the cell defaults only
	 * if they come before the data stream. Tags 1 and 2 carry ints that are skipped.
	 */
	private void writeTableItem(TaggedReader reader, DocumentGeneratorStringBuilder dest) throws IOException, TaggedReaderException,
			InformException {
		int bgColor = 536870911;
		int brColor = 0;
		int paraNo = 0;
		boolean isLast = false;

		DocumentGeneratorStringBuilder tableData = new DocumentGeneratorStringBuilder();
		while (reader.getNextTag() != 0) {
			switch (reader.getCurrentTag()) {
			case 4:
				writeTableData(reader.getSubStreamReader(), tableData, bgColor, brColor);
				break;
			case 1:
				reader.skipInt();
				break;
			case 2:
				reader.skipInt();
				break;
			case 5:
				isLast = true;
				break;
			case 6:
				paraNo = reader.getInt();
				break;
			case 11:
				bgColor = reader.getInt();
				break;
			case 12:
				brColor = reader.getInt();
				break;
			}
		}

		// An empty table renders nothing. When flagged as a paragraph start, the table is placed
		// in a new paragraph, which is closed right after the table.
		if (tableData.length() != 0) {
			if (isLast) {
				closePrevParagraphAndStartNew(dest, paraNo);
			}

			String styleStr = String.format("style=\"border-spacing:0; border-width: 0px; border-collapse: collapse; background-color: %s; border-color: %s\"",
					HtmlUtils.vColor(bgColor), HtmlUtils.vColor(brColor));
			dest.append(String.format("<table %s >\n%s</table>\n", styleStr, tableData.toString()));
			closePrevParagraph(dest);
		}
	}

	/**
	 * Opens a list item and always closes the previous item first. A start value (tag 3) or a
	 * restart flag (tag 4) begins a new list: the old one is closed and a new ol, or a ul for
	 * level type 0, is opened. Otherwise the item continues the current list.
	 */
	private void writeMarkerItem(TaggedReader reader, DocumentGeneratorStringBuilder dest) throws IOException, TaggedReaderException {
		int styleNo = 0;
		int level = 0;
		int start = 1;
		boolean startIsSet = false;
		boolean markerRestart = false;

		while (reader.getNextTag() != 0) {
			switch (reader.getCurrentTag()) {
			case 1:
				styleNo = reader.getInt();
				break;
			case 2:
				level = reader.getInt();
				break;
			case 3:
				start = reader.getInt();
				startIsSet = true;
				break;
			case 4:
				markerRestart = true;
				break;
			case 5:
				reader.skipInt();
				break;
			}
		}

		if (dest.isMarkerStarted()) {
			closePrevMark(dest);
		}

		if (startIsSet || markerRestart) {
			closePrevParagraph(dest);
			closeList(dest);
			String tagStr = "<ol ";
			dest.setLastListTag("ol");
			// Level type 0 gives a disc bullet list and type 3 a decimal ol; other types, an
			// unknown style id or a level beyond the style's list keep the plain ol. If several
			// list styles share the id, the last match wins.
			for (ListStyle ls : listStyles) {
				if (ls.id == styleNo && ls.levels.size() > level) {
					ListStyleLevel styleLevel = ls.levels.get(level);
					switch (styleLevel.type) {
					case 0:
						tagStr = "<ul type=\"disc\" ";
						dest.setLastListTag("ul");
						break;
					case 3:
						tagStr = "<ol type = \"1\"";
						dest.setLastListTag("ol");
						break;
					}
				}
			}
			// start stays 1 unless tag 3 set it.
			tagStr += String.format("start=\"%s\">", start);
			dest.append(tagStr);
		}
		// writeTextItem checks this flag to drop empty text inside a list item.
		dest.append("<li>");
		dest.setMarkerStarted(true);
	}

	/**
	 * Renders a fixed run of ten non-breaking spaces, whatever text the item holds; a
	 * paragraph-start flag first opens a paragraph, with style -1 when tag 3 is missing.
	 */
	private void writeTabItem(TaggedReader reader, DocumentGeneratorStringBuilder dest) throws IOException, TaggedReaderException {
		String text = "";
		boolean isLast = false;
		int paraNo = -1;
		while (reader.getNextTag() != 0) {
			switch (reader.getCurrentTag()) {
			case 1:
				text = reader.getString();
				break;
			case 3:
				paraNo = reader.getInt();
				break;
			case 4:
				isLast = true;
				break;
			}
		}

		if (isLast) {
			closePrevParagraphAndStartNew(dest, paraNo);
		}
		dest.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
	}

	/**
	 * Page breaks become horizontal rules and leave any open paragraph open.
	 */
	private void writePageBreakItem(DocumentGeneratorStringBuilder dest) {
		dest.append("<hr/>");
	}

	/**
	 * Empty text inside a list item is dropped without opening a paragraph; elsewhere it becomes a
	 * newline, so an empty paragraph still gets a span. Text is HTML-escaped and wrapped in a span
	 * with its text style class.
	 */
	private void writeTextItem(TaggedReader reader, DocumentGeneratorStringBuilder dest) throws IOException, TaggedReaderException {
		String text = "";
		int styleNo = 0;
		int paraNo = 0;
		boolean isLast = false;
		while (reader.getNextTag() != 0) {
			switch (reader.getCurrentTag()) {
			case 1:
				text = reader.getString();
				break;
			case 2:
				styleNo = reader.getInt();
				break;
			case 3:
				paraNo = reader.getInt();
				break;
			case 4:
				isLast = true;
				break;
			}
		}

		if (text.isEmpty()) {
			if (dest.isMarkerStarted()) {
				return;
			}
			text = "\n";
		}

		if (isLast) {
			closePrevParagraphAndStartNew(dest, paraNo);
		}
		dest.append(String.format("<span class=\"%s\">%s</span>", getCssTextStyleName(styleNo), HtmlUtils.htmlEnquote(text)));
	}

	/**
	 * Emits an empty named anchor that hyperlinks reach through "#id"; the id is -1 when tag 1 is
	 * missing.
	 */
	private void writeCheckPointItem(TaggedReader reader, DocumentGeneratorStringBuilder dest) throws IOException, TaggedReaderException {
		int id = -1;
		while (reader.getNextTag() != 0) {
			switch (reader.getCurrentTag()) {
			case 1:
				id = reader.getInt();
				break;
			}
		}
		dest.append(String.format("<a name=\"%s\"> </a>", id));
	}

	/**
	 * A negative node id means the caption itself is the URL, written as the href only when it
	 * does not start with a javascript:, vbscript: or data: scheme; otherwise the href is empty. A
	 * positive id links to /node/<id>, truncated to long, and an anchor id adds a fragment, so id
	 * 0 with anchor 5 gives href "#5". Without tag 8 the class uses style -1.
	 */
	private void writeHypertextItem(TaggedReader reader, DocumentGeneratorStringBuilder dest) throws IOException, TaggedReaderException,
			InformException {
		double hypertextNodeId = 0;
		String caption = "";
		int styleNo = -1;
		int paraNo = 0;
		int anchorId = -1;
		boolean isLast = false;

		while (reader.getNextTag() != 0) {
			switch (reader.getCurrentTag()) {
			case 151:
				hypertextNodeId = reader.getDouble();
				break;
			case 4:
				caption = reader.getString();
				break;
			case 8:
				styleNo = reader.getInt();
				break;
			case 6:
				paraNo = reader.getInt();
				break;
			case 7:
				isLast = true;
				break;
			case 9:
				anchorId = reader.getInt();
				break;
			}
		}

		if (isLast) {
			closePrevParagraphAndStartNew(dest, paraNo);
		}

		dest.append("<a class=\"").append(getCssTextStyleName(styleNo)).append("\" href=\"");
		if (hypertextNodeId < 0) {
			if (!isScriptUrl(caption)) {
				HtmlUtils.enquoteAttribute(caption, '\"', dest);
			}
		} else {
			if (hypertextNodeId != 0) {
				dest.append("/node/").append((long) hypertextNodeId);
			}
			if (anchorId != -1) {
				dest.append('#').append(anchorId);
			}
		}
		dest.append("\">").append(HtmlUtils.htmlEnquote(caption)).append("</a>");
	}

	/**
	 * Drops every character at or below U+0020 and lowercases the rest before testing the scheme,
	 * e.g. "\tJava Script:x" becomes "javascript:x" and matches.
	 */
	private static boolean isScriptUrl(String url) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c > ' ') {
				sb.append(Character.toLowerCase(c));
			}
		}
		String s = sb.toString();
		return s.startsWith("javascript:") || s.startsWith("vbscript:") || s.startsWith("data:");
	}

	/**
	 * Height and width are capped at the limits in DocumentGeneratorConsts. A node id takes
	 * priority over embedded bytes, and with neither the src is empty. Each content tag takes the
	 * next image index, even when a node id is the one used.
	 */
	private void writePictureItem(TaggedReader reader, DocumentGeneratorStringBuilder dest) throws IOException, TaggedReaderException,
			InformException {
		double pictNodeId = 0;

		int height = 0;
		int width = 0;

		int currPictIndex = -1;
		int paraNo = 0;
		boolean isLast = false;
		byte[] imageContent = null;

		while (reader.getNextTag() != 0) {
			switch (reader.getCurrentTag()) {
			case 151:
				pictNodeId = reader.getDouble();
				break;
			case 2:
				height = reader.getInt();
				if (height > DocumentGeneratorConsts.MAX_PICTURE_HEIGHT) {
					height = DocumentGeneratorConsts.MAX_PICTURE_HEIGHT;
				}
				break;
			case 3:
				width = reader.getInt();
				if (width > DocumentGeneratorConsts.MAX_PICTURE_WIDTH) {
					width = DocumentGeneratorConsts.MAX_PICTURE_WIDTH;
				}
				break;
			case 5:
				currPictIndex = imageIndex++;
				imageContent = reader.getRaw();
				break;
			case 6:
				paraNo = reader.getInt();
				break;
			case 7:
				isLast = true;
				break;
			}
		}

		if (isLast) {
			closePrevParagraphAndStartNew(dest, paraNo);
		}

		dest.append("<img");
		if (height != 0) {
			dest.append(" height=").append(height);
		}
		if (width != 0) {
			dest.append(" width=").append(width);
		}
		dest.append(" src=\"");
		if (pictNodeId != 0) {
			dest.append(generateImageFromNode(pictNodeId));
		} else if (currPictIndex != -1) {
			dest.append(generateImageFromBytes(imageContent));
		}
		dest.append("\">");
	}

	/**
	 * Returns the src value for embedded picture bytes; it is inserted as is inside a
	 * double-quoted attribute.
	 */
	protected abstract String generateImageFromBytes(byte[] imageBytes);

	/**
	 * Returns the src value for a picture stored as a node with this id.
	 */
	protected abstract String generateImageFromNode(double nodeId);
}
