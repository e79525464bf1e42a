/*
 * Turns an HTML string into a tagged binary document: Jsoup builds the tree, readNode walks it
 * recursively, and each tag pushes a copy of the text, paragraph, list or table state before
 * reading its children and pops it afterwards. Text, tab, marker, table and picture items go into
 * the body Data or, inside a table row, into a scratch cell that popTableRow then copies into the
 * real table. Each item stores an index into the Style tables, which getCurrentStyleNo,
 * getCurrentParaNo and getCurrentMarkerListNo grow on demand. All parse state lives in fields of
 * the single shared instance, set up by initParser and released by doneParser inside each parse
 * call.
 */
package inform.agent.document;

import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;
import inform.agent.web.utils.Color;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

public class HTMLParser {
    
	/**
	 * Created lazily by getInstance; every parse call reuses this one object and its fields.
	 */
	private static HTMLParser instance;
	
	private Style style;                                // выходной стиль
	private Data data;                                  // выходные данные
	/**
	 * Non-null only while a table row is being read; currentData then sends items here instead of
	 * data.
	 */
	private CellData cellData;                          // буфер для данных, помещаемых в таблицу
	private ArrayList<Style.Text> textStack;            // стек текстовых стилей
	private ArrayList<ParagraphProperties> paraStack;   // стек стилей абзаца
	private ArrayList<MarkerProperties> markerStack;    // стек маркеров списков (маркированных и нумерованных)
	private ArrayList<TableProperties> tables;          // активные в данный момент таблицы
	
	private int lastMarkerIndex = -1; 					// если >= 0, то указывает на позицию в data, где находится маркер
	private boolean preMode; 							// если true, то парсер находитися в режиме блока <pre>
	private boolean pageBreakFlag; 						// если true, то следующий добавляемый элемент начинается с разрыва страницы
	private HyperTextMode hyperTextMode; 				// если в данный момент идет чтение гиперссылки, то указывает на объект HyperTextMode          						
	
	private ArrayList<PairSI> fontSizeAbsolute;         // массив абсолютных размеров шрифта
	private ArrayList<PairSI> fontStyles;               // массив стилей шрифта

	private IObserverPicture iObserverPicture;			// позволяет получить содержимое изображения по его идентификатору
	
	/**
	 * Used by heightToFontSize and fontSizeToHeight to convert between pixels and points, at 72
	 * points per inch.
	 */
	private static final double STANDART_PIXEL_PER_INCH = 96.0;
	/**
	 * Unit codes returned by getValueByUnits; NONE is not produced there, because an unrecognized
	 * suffix yields null instead.
	 */
	public static final int ATTRIBUTE_SIZE_UNIT_NONE = 0;
	public static final int ATTRIBUTE_SIZE_UNIT_PERCENT = 1;
	public static final int ATTRIBUTE_SIZE_UNIT_PIXEL = 2;
	public static final int ATTRIBUTE_SIZE_UNIT_CHARACTER = 3;
	public static final int ATTRIBUTE_SIZE_UNIT_POINT = 4;
	
	/**
	 * Selects which handler resolveStyleAttribute sends each recognized property to: general text
	 * and paragraph style, the innermost table, or a table cell.
	 */
	private static final int SUB_STYLE_SHARED = 0;
	private static final int SUB_STYLE_TABLE = 1;
	private static final int SUB_STYLE_TABLE_CELL = 2;
	
	private static class ParagraphProperties {
		static final byte CONTINUE_PARA = 0; // текущий абзац продолжается, но нужно вставить перед ним новый элемент, который начнет новый виртуальный абзац
		static final byte NEW_LINE = 1; // текущий абзац продолжается, но его нужно перенести на новую строку
		static final byte NEW_PARA = 2; // нужен новый абзац

		Style.Paragraph p;										// стиль абзаца

		/**
		 * Reading NEW_PARA switches the state to CONTINUE_PARA, so after resetPosition only the
		 * first item added gets NEW_PARA and starts a paragraph, and later items get CONTINUE_PARA
		 * until the next reset, which prepareParagraph turns into sameAsPrev. Calling this only to
		 * test the value therefore consumes a pending new paragraph, which the br handling relies
		 * on.
		 */
		byte position() { // определяет позицию текущего абзаца, и в случае надобности сбрасывает её
			byte old = position;
			if (position == NEW_PARA)
				position = CONTINUE_PARA;
			return old;
		}
		
		void setPosition(byte pos) {
			position = pos;
		}

		void resetPosition() {
			position = NEW_PARA;
		}

		/**
		 * Starts as NEW_PARA, so the first item written under a freshly pushed paragraph style
		 * opens a new paragraph.
		 */
		private byte position = NEW_PARA;						// позиция записи для текущего абзаца
	}

	private static class MarkerProperties {
		int listType = 0; 										// тип списка (нумерация, тип маркера)
		/**
		 * Consumed by addMarker: only the first li of a list passes true to the Marker it creates.
		 */
		boolean first = true; 									// если true, то следыющий элемент - самый первый
	}

	private static class HyperTextMode {						// представляет атрибуты гиперссылки
		String link;											// ссылка на адрес в сети
	}

	private static class TableProperties {
		Table table; 											// указывает на исходную таблицу
		Table lastRow; 											// указывает на последнюю добавленную строку в таблицу, на которой основаны все последующие операции с таблицей
		CellData prevData = null;								// внешняя ячейка данных, в которой находится таблица
		int currentRow = -1;									// в каждый момент указывает на текущую строчку, на последнюю строчку в таблице. оначально равно -1.
		int currentCol = -1;									// в каждый момент указывает на текущую ячейку в текущей строчке, на последнюю ячейку в таблице
		boolean firstCell = false; 								// если true, то следующая открывающая метка ячейки не приведет к переходу на следующую ячейку, т.к. такого перехода не должно быть
		/**
		 * Cleared by border-collapse: collapse and by border: none, after which a zero table
		 * border no longer hides cell borders in pushTableRow and pushTableCell.
		 */
		boolean inheritedBorderWidth = true; 					// если true, то при нулевой ширине рамки таблицы рамки ячеек скрываются
	}
	
	private static class PairSI {								// класс для хранения пар <строковое значение, целочисленное значение>
		String s;
		Integer value;
	}
	
	private static class AttributeSizeUnit {
		int unit;
		double value;
	}
	
	private static class StyleColorResult {
		boolean value;
		byte r, g, b;
	}
	
	/**
	 * Only properties named here, matched ignoring case, reach the execute handlers; anything else
	 * in a style attribute is ignored.
	 */
	final String STYLE_ATTRS[] = {
		"font-family", "font-size", "text-align", "color", "background-color",
		"font-style", "margin-left", "margin-right", "border-left-width",
		"border-right-width", "border-top-width", "border-bottom-width",
		"border-collapse", "border"
	};
	
	protected HTMLParser() {
		// The order matters because font-size keywords are matched with endsWith: xxx-large must
		// precede xx-large, x-large and large, and xx-small must precede x-small and small. For
		// "x-large" the loop skips xxx-large and xx-large and hits x-large, giving the base size
		// plus 2; if large came first it would match and give plus 1. The values are offsets added
		// to the size of text style 0.
		fontSizeAbsolute = new ArrayList <> ();
		// различные строковые определения абсолютных размеров шрифта
		PairSI psi1 = new PairSI();
		psi1.s = "xx-small";
		psi1.value = -3;
		fontSizeAbsolute.add(psi1);
		PairSI psi2 = new PairSI();
		psi2.s = "x-small";
		psi2.value = -2;
		fontSizeAbsolute.add(psi2);
		PairSI psi3 = new PairSI();
		psi3.s = "small";
		psi3.value = -1;
		fontSizeAbsolute.add(psi3);
		PairSI psi4 = new PairSI();
		psi4.s = "medium";
		psi4.value = 0;
		fontSizeAbsolute.add(psi4);
		PairSI psi5 = new PairSI();
		psi5.s = "xxx-large";
		psi5.value = 4;
		fontSizeAbsolute.add(psi5);
		PairSI psi6 = new PairSI();
		psi6.s = "xx-large";
		psi6.value = 3;
		fontSizeAbsolute.add(psi6);
		PairSI psi7 = new PairSI();
		psi7.s = "x-large";
		psi7.value = 2;
		fontSizeAbsolute.add(psi7);
		PairSI psi8 = new PairSI();
		psi8.s = "large";
		psi8.value = 1;
		fontSizeAbsolute.add(psi8);
		
		// These values are OR-ed into the style bits; normal contributes 0, so font-style can add
		// italic but never clear it.
		fontStyles = new ArrayList <> ();
		
		// различные варианты стилей шрифта (биты стиля: 2 - курсив)
		PairSI psi_fs1 = new PairSI();
		psi_fs1.s = "normal";
		psi_fs1.value = 0;
		fontStyles.add(psi_fs1);
		
		PairSI psi_fs2 = new PairSI();
		psi_fs2.s = "italic";
		psi_fs2.value = 2;
		fontStyles.add(psi_fs2);
		
		PairSI psi_fs3 = new PairSI();
		psi_fs3.s = "oblique";
		psi_fs3.value = 2;
		fontStyles.add(psi_fs3);
		
	}

	/**
	 * Creates the shared parser on first use; later calls return the same object, whose state each
	 * parse resets.
	 */
	public static HTMLParser getInstance() {
		if (instance == null)
			instance = new HTMLParser();
		return instance;
	}

	/**
	 * Pushing onto the empty stacks copies text style 0 and paragraph style 0 of the fresh Style,
	 * so currentFont, currentParagraph and currentParagraphProperties have a base entry to read
	 * throughout the parse.
	 */
	private void initParser() {
		// Выделение памяти и доступ к ней //
		style = new Style();
		data = new Data();
		textStack = new ArrayList <> ();
		paraStack = new ArrayList <> ();
		markerStack = new ArrayList <> ();
		tables = new ArrayList <> ();
		cellData = null;
		preMode = false;
		hyperTextMode = null;
		pageBreakFlag = false;
		lastMarkerIndex = -1;

		pushTextStyle();
		pushParaStyle();
	}
	
	/**
	 * Releases the style, data, stacks and observer after serialization; the remaining fields are
	 * set again by initParser on the next call.
	 */
	private void doneParser() {
		style = null;
		data = null;
		textStack = null;
		paraStack = null;
		markerStack = null;
		tables = null;
		iObserverPicture = null;
	}
	
	/**
	 * Steps run in a fixed order: Jsoup parse, observer stored, initParser for fresh state,
	 * readBody to fill data, trimming, serialization, and doneParser last because serialization
	 * still reads style and data. A null observer makes img tags be skipped. The result is the
	 * byte stream written through TaggedWriter.
	 */
	public byte[] parse(String html, IObserverPicture observer) throws Throwable {     
		Document document;
		
		document = Jsoup.parse(html);
		
		iObserverPicture = observer;
		
		initParser();

		readBody(document.body());

		// пытаемся избавиться от лишнего текдтового элемента, указывающего на конец документа //
		if (data.itemList.size() > 1) {
			// The p handler and readBody end with an empty text item; one left at the very end is
			// dropped unless it carries a page break or is the only item.
			CustomItem item = data.itemList.get(data.itemList.size() - 1);
			if (item instanceof TextItem) {
				if (((TextItem) item).itemText().isEmpty() && !item.pageBreakBefore()) {
					data.itemList.remove(data.itemList.size() - 1);
				}
			}
		}

		ByteArrayOutputStream outData = new ByteArrayOutputStream();
		TaggedWriter writer = new TaggedWriter(outData);
        UsedStyleFinder finder = new UsedStyleFinder();

		writer.putEmpty(150);
		
		// помещаем использованные стили
    	finder.prepare(data);        
        // finder is prepared from data before style.store receives it, so the styles are written
        // ahead of the items that refer to them.
        style.store(writer, finder);
        data.store(writer, 1);

		writer.flush();
		
		doneParser();
		
		return outData.toByteArray();
	}
	
	/**
	 * A pending page break from a trailing hr has no following item to attach to, so an empty text
	 * item is added to carry it.
	 */
	private void readBody(Element el) throws Throwable {
		readNode(el);
		
		if (pageBreakFlag) {
			addText("");
		}
	}
	
	/**
	 * Text nodes become items under the current styles, and each known tag pushes state, recurses
	 * and pops in reverse order so its styles apply only to its own content. Tags not listed in
	 * the switch are skipped together with their children, since there is no default branch.
	 */
	private void readNode(Element el) throws Throwable {		
        boolean inlineWhitespace;
        String s, s2[];
		String emptyField;
		String attribute;
		
		for (Node n : el.childNodes()) {
			if (n instanceof TextNode) {
				TextNode textNode = (TextNode) n;
				
				s = textNode.getWholeText();
				
				// In pre mode line breaks are significant: each line resets the paragraph position
				// so it becomes its own paragraph, carriage returns are removed and tabs are split
				// out by addMultiText; a void line adds nothing but still resets the position.
				if (preMode) {
					// в режиме <pre> каждая строка текста начинает новый абзац
					if (!Strings.isVoid(s)) {
						s2 = s.split("\n");
						
						for (String ss : s2) {
							currentParagraphProperties().resetPosition();
							
							ss = ss.replaceAll("\r", "");
							if (!Strings.isVoid(ss)) {
								addMultiText(ss);
							}
						}
					}
					
				} else {
					// узел, содержащий текст
					s = s.replaceAll("\r", "").replaceAll("\n", "");
					
					// Line breaks are removed outright rather than turned into spaces. Text that
					// trims to nothing is dropped unless its parent element is a span, where it is
					// kept as an item.
					emptyField = s.trim();
					inlineWhitespace = "span".equals(el.tagName());
					if (Strings.isVoid(emptyField) && !inlineWhitespace) {
						continue;
					}
					if (Strings.isVoid(s)) {
						continue;
					}
					addMultiText(s);
				}
				
			} else if (n instanceof Element) {
				// узел, содержащий тэг
				Element child = (Element)n;
				switch(child.tagName()) {
					// A div closes the current paragraph on entry and, on the enclosing paragraph
					// state, again after its content, so text before, inside and after it lands in
					// separate paragraphs.
					case "div": {
						pushTextStyle();
						pushParaStyle();
						// текущий абзац должен завершиться
						currentParagraphProperties().resetPosition();
						resolveStyleAttribute(child, SUB_STYLE_SHARED);

						readNode(child);
						
						popParaStyle();
						popTextStyle();
						
						if (!paraStack.isEmpty())
							// текущий абзац должен завершиться
							currentParagraphProperties().resetPosition();
					} break;
					case "span": {
						pushTextStyle();
						resolveStyleAttribute(child, SUB_STYLE_SHARED);
						
						readNode(child);
						
						popTextStyle();
						
					} break;
					case "b":
					case "strong": {
						pushTextStyle();
						
						// The bit is set before the inline style is applied, so a style attribute
						// can add further bits but cannot remove this one.
						currentFont().style |= 1; // жирный
						resolveStyleAttribute(child, SUB_STYLE_SHARED);
						
						readNode(child);
						
						popTextStyle();
						
					} break;
					case "i": 
					case "em": {
						pushTextStyle();						

						currentFont().style |= 2; // курсив
						resolveStyleAttribute(child, SUB_STYLE_SHARED);
						
						readNode(child);
						
						popTextStyle();
					} break;
					case "u": {
						pushTextStyle();
						
						currentFont().style |= 4; // подчеркнутый
						resolveStyleAttribute(child, SUB_STYLE_SHARED);
						
						readNode(child);
						
						popTextStyle();
					} break;
					case "strike": {
						pushTextStyle();
						
						currentFont().style |= 8; // зачеркнутый
						resolveStyleAttribute(child, SUB_STYLE_SHARED);
						
						readNode(child);
						
						popTextStyle();
					} break;
					// Only face is honored; other attributes of font are ignored.
					case "font": {
						pushTextStyle();
						
						// следует проверить только единственный атрибут
						String value = child.attr("face");
						if (!Strings.isVoid(value)) {
							executeStyleAttribute("font-family", value);
						}
						
						readNode(child);
						
						popTextStyle();
					} break;
					case "ol":
					case "ul": {
						pushTextStyle();
						pushParaStyle();
						// ol reads its type attribute; ul passes false and keeps listType 0, the
						// "- " form in getCurrentMarkerListNo.
						pushMarkers(child, "ol".equals(child.tagName()));
						resolveStyleAttribute(child, SUB_STYLE_SHARED);

						readNode(child);
						
						popMarkers();
						popParaStyle();
						popTextStyle();						
					} break;
					case "li": {
						// An li outside any list is skipped together with its content.
						if (markerStack.isEmpty()) {
							continue;
						}
						
						// текущий абзац должен завершиться
						currentParagraphProperties().resetPosition();
						// The marker is added before the item's content so it heads the new
						// paragraph.
						addMarker();
						
						readNode(child);
						
						// An li without content of its own leaves its marker as the last item, so
						// an empty text item is appended after it.
						CustomItem item = currentData().itemList.get(currentData().itemList.size() - 1);
						// если элемент списка не содержит ничего, кроме маркера, добавляем пустой текст
						if (item != null &&
						        item.styleNo() == -11) {
						    addText("");
						}
					} break;
					case "tbody": {
						readNode(child);
					} break;
					case "table": {
						pushTextStyle();
						pushParaStyle();
						pushTables(child);
						// Runs after pushTables, so inline style such as border: none overrides
						// the border attribute read there.
						resolveStyleAttribute(child, SUB_STYLE_TABLE);

						readNode(child);
						
						popTables();
						popParaStyle();
						popTextStyle();						
					} break;
					case "tr": {
						// стили для таблиц не должны распространяться за их пределы
						pushDefaultTextStyle();
						pushDefaultParaStyle();
						pushTableRow();
						
						readNode(child);
						
						popTableRow();
						popParaStyle();
						popTextStyle();
					} break;
					case "th":
					case "td": {
						// стили для таблиц не должны распространяться за их пределы
						pushDefaultTextStyle();
						pushDefaultParaStyle();
						pushTableCell(child, "th".equals(child.tagName()));
						resolveStyleAttribute(child, SUB_STYLE_TABLE_CELL);
						
						readNode(child);
						
						popTableCell();
						popParaStyle();
						popTextStyle();
					} break;
					case "pre": {
						pushTextStyle();
						pushParaStyle();
						
						resolveStyleAttribute(child, SUB_STYLE_SHARED);

						// Only the outermost pre switches pre mode off, so a nested pre does not
						// end it early.
						if (preMode) {
							readNode(child);
						} else {						
							preMode = true;
							readNode(child);
							preMode = false;
						}
						
						popParaStyle();
						popTextStyle();
					} break;
					case "a": {
						// Pushed before the branch so both paths pop it at the end.
						pushStandartTextStyle(4); // стандартный стиль гиперссылки
						
						if (hyperTextMode != null) {
							// гиперссылка внутри гиперссылки не может быть представлена, поэтому гиперссылкой будет оставаться только внешняя
							resolveStyleAttribute(child, SUB_STYLE_SHARED);
							
							readNode(child);
							
						} else {
							// While hyperTextMode is set, createTextItem builds HyperLink items
							// carrying its link; without an href the link stays null.
							hyperTextMode = new HyperTextMode();
							
							String attrLink = child.attr("href");
							if (!Strings.isVoid(attrLink)) {
								hyperTextMode.link = attrLink;
							}
							
							resolveStyleAttribute(child, SUB_STYLE_SHARED);
							
							readNode(child);
							
							hyperTextMode = null;
						}
						
						popTextStyle();
					} break;
					// h1 uses standard text style 1 and h2 to h6 share style 2, keeping the
					// current background through pushStandartTextStyle.
					case "h1":
					case "h2":
					case "h3":
					case "h4":
					case "h5":
					case "h6": {
						// стандартные стили заголовков
						if ("h1".equals(child.tagName())) {
							pushStandartTextStyle(1);
						} else {
							pushStandartTextStyle(2);
						}
						pushParaStyle();
						
						resolveStyleAttribute(child, SUB_STYLE_SHARED);
						
						readNode(child);
						
						popParaStyle();
						popTextStyle();
					} break;
					// A blockquote ignores its style attribute and sets fixed indents of 40 on
					// both sides of its paragraph style.
					case "blockquote": {
						pushTextStyle();
						pushParaStyle();
						
						// без зачеркивания и подчеркивания, курсивом
						currentFont().style &= ~8;
						currentFont().style &= ~4;
						currentFont().style |= 2;

						currentParagraph().leftIndent = 40;
						currentParagraph().rightIndent = 40;
						
						readNode(child);
						
						popParaStyle();
						popTextStyle();
					} break;
					case "p":
					case "o:p": {
						pushTextStyle();
						pushParaStyle();
						
						resolveStyleAttribute(child, SUB_STYLE_SHARED);
						
						// align is applied after the style attribute, so it wins over a text-align
						// given in style.
						attribute = child.attr("align");
						if (!Strings.isVoid(attribute)) {
							executeStyleAttribute("text-align", attribute);
						}
						
						readNode(child);
						
						// After the content, an empty text item becomes the first item of a fresh
						// paragraph, which separates consecutive p elements; at document end parse
						// removes it again.
						currentParagraphProperties().resetPosition();
						addText("");
						
						popParaStyle();
						popTextStyle();
					} break;
					case "hr": {
						// Outside tables an hr only marks a pending page break for the next item
						// added; inside a cell it produces nothing but its children.
						if (cellData == null) {
							pageBreakFlag = true;
						}
						
						pushTextStyle();
						pushParaStyle();
						
						resolveStyleAttribute(child, SUB_STYLE_SHARED);
						
						readNode(child);
						
						popParaStyle();
						popTextStyle();
						
					} break;
					case "br": {
						// With nothing added yet, br emits an empty paragraph unless a page break
						// is pending. Otherwise position() is read: if a new paragraph was already
						// pending, an empty paragraph is added; if text was continuing, only the
						// position is reset. So "a<br>b" puts b in a new paragraph, while
						// "a<br><br>b" also adds one empty paragraph between them.
						if (currentData().itemList.isEmpty()) {
							if (!pageBreakFlag) {
								// текущий абзац должен завершиться
								addText("");
							}
						} else if (currentParagraphProperties().position() == ParagraphProperties.NEW_PARA) {
							// текущий абзац должен завершиться
							currentParagraphProperties().resetPosition();
							addText("");
						}	
						
						if (!paraStack.isEmpty())
							// текущий абзац должен завершиться
							currentParagraphProperties().resetPosition();
					} break;
					case "img": {
						// Without an observer no image content can be obtained, so img tags add
						// nothing.
						if (iObserverPicture != null) {
							readImage(child);
						}
					} break;
				}
			}
		}
	}

	/**
	 * Takes only the first family and strips quotes: "'Arial', sans-serif" gives Arial; an empty
	 * list falls back to Times New Roman.
	 */
	private String getCurrentFontName(String list[]) {
		if (list.length == 0) {
			return "Times New Roman";
		}

		String res = list[0];
		return res.replaceAll("\"|'", "");
	}

	/**
	 * Converts a pixel height to points: 16 px gives 16 * 72 / 96 = 12, plus 0.5 before
	 * ValueCaster.toInt.
	 */
	private int heightToFontSize(double height) {
		return ValueCaster.toInt(height * 72.0 / STANDART_PIXEL_PER_INCH + 0.5);
	}
	
	/**
	 * Inverse of heightToFontSize without rounding: size 12 gives 16 px.
	 */
	private double fontSizeToHeight(int size) {
		return size * STANDART_PIXEL_PER_INCH / 72.0;
	}
	
	/**
	 * Applies one CSS property to the top text or paragraph style; unrecognized properties or
	 * values leave the inherited style as it is.
	 */
	private void executeStyleAttribute(String attr, String value) {
		if (Strings.isVoid(value)) {
			return;
		}
		
		AttributeSizeUnit asUnit = null;
		StyleColorResult scResult = null;

		styleLookup: 
		switch (attr.toLowerCase()) {
			case "font-family":
					String strs[] = value.split(",");
					if (strs.length > 0)
						currentFont().name = getCurrentFontName(strs);
				break;
			case "font-size":
				// Point sizes are used directly and every other unit is treated as a pixel height,
				// so 16px becomes size 12. A keyword such as large yields null here and falls
				// through to the keyword table.
				asUnit = getValueByUnits(value, 0);
				if (asUnit != null) {
					if (asUnit.unit == ATTRIBUTE_SIZE_UNIT_POINT) {
						currentFont().size = ValueCaster.toInt(asUnit.value);
					} else {
						currentFont().size = heightToFontSize(asUnit.value);
					}
				} else {
					// абсолютный размер отсчитывается от размера стиля по умолчанию
					for (PairSI psi : fontSizeAbsolute) {
						if (!Strings.isVoid(psi.s)) {
							if (value.endsWith(psi.s)) {
								// Keywords are offsets from text style 0, not from the inherited
								// size; the labeled break leaves the whole switch after the first
								// match.
								currentFont().size = style.textStyles.get(0).size + psi.value;
								break styleLookup;
							}
						}
					}
				}
				
				break;
			case "text-align":
				// Values are compared case-sensitively; any other value leaves the alignment
				// unchanged.
				switch (value) {
				    case "start":
					case "left":
						currentParagraph().align = 0;
						break;
					case "end":
					case "right":
						currentParagraph().align = 1;
						break;
					case "center":
						currentParagraph().align = 2;
						break;
					case "justify":
						currentParagraph().align = 3;
						break;
				}
				break;
			case "color":
				// A color scanStyleColor cannot read leaves the current color untouched.
				scResult = scanStyleColor(value);
				if (scResult.value) {
					currentFont().color = Color.toColor(scResult.r, scResult.g, scResult.b);
				}
				break;
			case "background-color":
				scResult = scanStyleColor(value);
				if (scResult.value) {
					currentFont().background = Color.toColor(scResult.r, scResult.g, scResult.b);
				}
				break;
			case "font-style":
				for (PairSI psi : fontStyles) {
					if (!Strings.isVoid(psi.s)) {
						// Matched by prefix, and only the first matching entry is applied.
						if (value.startsWith(psi.s)) {
							currentFont().style |= psi.value;
							break;
						}
					}
				}
				break;
			case "margin-left":
				asUnit = getValueByUnits(value, 0);
				// Percent margins are skipped; the number from getValueByUnits is stored as the
				// indent without unit conversion, so 10pt and 10px both give 10.
				if (asUnit != null && asUnit.unit != ATTRIBUTE_SIZE_UNIT_PERCENT) {
					currentParagraph().leftIndent = ValueCaster.toInt(asUnit.value);
				}
				break;
			case "margin-right":
				asUnit = getValueByUnits(value, 0);
				if (asUnit != null && asUnit.unit != ATTRIBUTE_SIZE_UNIT_PERCENT) {
					currentParagraph().rightIndent = ValueCaster.toInt(asUnit.value);
				}
				break;
		}
	}

	/**
	 * Applies table-level properties to the innermost open table. Border widths only matter when
	 * zero, which hides that side; a non-zero width leaves the side as it is.
	 */
	private void executeTableStyleAttribute(String attr, String value) {
		if (Strings.isVoid(value) || tables.isEmpty()) {
			return;
		}
		
		AttributeSizeUnit asUnit = null;
		StyleColorResult scResult = null;
		
		switch (attr.toLowerCase()) {
			case "border-left-width":
				asUnit = getValueByUnits(value, 0);
				if (asUnit != null && asUnit.unit != ATTRIBUTE_SIZE_UNIT_PERCENT) {
					if (Math.abs(asUnit.value) < 1e-12) {
						tables.get(tables.size() - 1).table.borderLeftVisible = false;
					}
				}
				break;
			case "border-right-width":
				asUnit = getValueByUnits(value, 0);
				if (asUnit != null && asUnit.unit != ATTRIBUTE_SIZE_UNIT_PERCENT) {
					if (Math.abs(asUnit.value) < 1e-12) {
						tables.get(tables.size() - 1).table.borderRightVisible = false;
					}
				}
				break;
			case "border-top-width":
				asUnit = getValueByUnits(value, 0);
				if (asUnit != null && asUnit.unit != ATTRIBUTE_SIZE_UNIT_PERCENT) {
					if (Math.abs(asUnit.value) < 1e-12) {
						tables.get(tables.size() - 1).table.borderTopVisible = false;
					}
				}
				break;
			case "border-bottom-width":
				asUnit = getValueByUnits(value, 0);
				if (asUnit != null && asUnit.unit != ATTRIBUTE_SIZE_UNIT_PERCENT) {
					if (Math.abs(asUnit.value) < 1e-12) {
						tables.get(tables.size() - 1).table.borderBottomVisible = false;
					}
				}
				break;
			case "background-color":
				scResult = scanStyleColor(value);
				if (scResult.value) {
					tables.get(tables.size() - 1).table.color = Color.toColor(scResult.r, scResult.g, scResult.b);
				}
				break;
			// collapse zeroes the table border and spacing and clears inheritedBorderWidth, so
			// cell borders stay visible although the table border is 0.
			case "border-collapse":
				if (Strings.equals(value.toLowerCase(), "collapse")) {
					tables.get(tables.size() - 1).table.borderWidth = 0;
					tables.get(tables.size() - 1).table.cellHSpacing = 0;
					tables.get(tables.size() - 1).table.cellVSpacing = 0;
					tables.get(tables.size() - 1).inheritedBorderWidth = false;
				}
				break;
			case "border":
				// Only the exact value none is handled; shorthand such as 1px solid is ignored.
				if (Strings.equals(value.toLowerCase(), "none")) {
					tables.get(tables.size() - 1).table.borderWidth = 0;
					tables.get(tables.size() - 1).inheritedBorderWidth = false;
				}
				break;
		}
	}
	
	/**
	 * Only text-align is honored for cells, applied to the cell's paragraph style pushed just
	 * before; other cell style properties are dropped.
	 */
	private void executeTableCellStyleAttribute(String attr, String value) {
		if (Strings.isVoid(value) || tables.isEmpty()) {
			return;
		}
		switch(attr.toLowerCase()) {
			case "text-align":
				executeStyleAttribute(attr, value);
				break;
		}
	}
	
	/**
	 * Splits the style attribute on semicolons and each declaration on colons; only the text
	 * between the first and second colon is taken as the value, so a value that itself contains a
	 * colon is cut short. Key and value are trimmed, and a recognized key goes to the handler
	 * chosen by subStyle.
	 */
	private void resolveStyleAttribute(Element el, int subStyle) {
		String attrValue = el.attr("style");
		
		if (Strings.isVoid(attrValue)) {
			return;
		}
		
		String pairs[] = attrValue.split(";");
		
		for (String pair : pairs) {
			String kv[] = pair.split(":");
			if (kv.length < 2) {
				continue;
			}
			String key = kv[0].trim();
			String value = kv[1].trim();
			
			for (String s : STYLE_ATTRS) {
				if (s.compareToIgnoreCase(key) == 0) {
					switch (subStyle) {
						case SUB_STYLE_SHARED:
							executeStyleAttribute(key, value);
							break;
						case SUB_STYLE_TABLE:
							executeTableStyleAttribute(key, value);
							break;
						case SUB_STYLE_TABLE_CELL:
							executeTableCellStyleAttribute(key, value);
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Interprets a length by its suffix: 12px gives pixel 12, 10pt gives point 10, 50% gives 50 /
	 * 100 * originValue (50 for an origin of 100, 0 for 0), and 2ch gives 2 * 0.5 * the current
	 * font height, 16 for size 12. Any other suffix, including a bare number, returns null, which
	 * callers treat as not understood.
	 */
	private AttributeSizeUnit getValueByUnits(String value, double originValue) {
		if (value.endsWith("px")) {
			String v = value.replace("px", "");
			AttributeSizeUnit asUnit = new AttributeSizeUnit();
			asUnit.unit = ATTRIBUTE_SIZE_UNIT_PIXEL;
			asUnit.value = ValueCaster.toDouble(v);
			
			return asUnit;
			
		} else if (value.endsWith("%")) {
			String v = value.replace("%", "");
			AttributeSizeUnit asUnit = new AttributeSizeUnit();
			asUnit.unit = ATTRIBUTE_SIZE_UNIT_PERCENT;
			asUnit.value = ValueCaster.toDouble(v);
			asUnit.value = asUnit.value / 100.0 * originValue;
			
			return asUnit;
			
		} else if (value.endsWith("ch")) {
			final double COEFF = 0.5; // коэффициент ch
			
			// "ch" - размер в количестве символов, относительно текущего шрифта
			String v = value.replace("ch", "");
			AttributeSizeUnit asUnit = new AttributeSizeUnit();
			asUnit.unit = ATTRIBUTE_SIZE_UNIT_CHARACTER;
			asUnit.value = ValueCaster.toDouble(v);
			asUnit.value *= COEFF * fontSizeToHeight(currentFont().size);
			
			return asUnit;
			
		} else if (value.endsWith("pt")) {
			String v = value.replace("pt", "");
			AttributeSizeUnit asUnit = new AttributeSizeUnit();
			asUnit.unit = ATTRIBUTE_SIZE_UNIT_POINT;
			asUnit.value = ValueCaster.toDouble(v);
			
			return asUnit;
		}

		return null;
	}

	/**
	 * Inside a hyperlink the item is a HyperLink carrying the link; sameAsPrev and br start false,
	 * and prepareParagraph may later set sameAsPrev.
	 */
	private TextItem createTextItem(int styleNo) {
		TextItem item = null;
		
		if (hyperTextMode != null) {
			HyperLink hl = new HyperLink();
			
			hl.link = hyperTextMode.link;
			
			item = hl;
		} else {
			item = new TextItem();
		}
		
		item.setStyleNo(styleNo);
		item.sameAsPrev(false);
		item.br(false);
		
		return item;
	}
	
	/**
	 * The table is initialized against currentData(), which is the enclosing cell when the table
	 * is nested.
	 */
	private Table createTable(int rows, int cols) {
		Table table = new Table();
		table.init(rows, cols, currentData());
		return table;
	}
	
	/**
	 * Splits text on tabs so each tab becomes a TabItem: "a\tb" adds a, a tab and b. A lone tab is
	 * handled first because splitting it yields no pieces and would add nothing; tabs at the end
	 * of s likewise produce no tab item, since split drops trailing empty strings.
	 */
	private void addMultiText(String s) {
		if (s.compareTo("\t") == 0) {
			addText(s);
			return;
		}
		
		String strs[] = s.split("\t");
		for (int i = 0; i < strs.length; ++i) {
			String ss = strs[i];
			
			if (!Strings.isVoid(ss)) {
				addText(ss);
			}
			
			if (i < strs.length - 1) {
				addText("\t");
			}
		}
	}
	
	/**
	 * The style number is resolved before the item is built, and position() is consumed, so each
	 * added item advances the paragraph state once.
	 */
	private void addText(String s) {
		int styleNo = getCurrentStyleNo();
		
		if (s.compareTo("\t") == 0) {
			TabItem tab = new TabItem();
			
			tab.textStyleNo = styleNo;
			
			// текущий абзац не равен нулю
			prepareParagraph(tab, currentParagraphProperties().position());
			
			addItem(tab);
		} else {
			TextItem item = createTextItem(styleNo);
			
			// текущий абзац не равен нулю
			prepareParagraph(item, currentParagraphProperties().position());
			
			item.setItemText(s);
			
			addItem(item);
		}
	}

	private void addMarker() {
		if (markerStack.isEmpty()) {
			return;
		}
		
		assert (!paraStack.isEmpty());

		// The list style comes from the current font and list type, and the list's first flag is
		// consumed so only its first marker is flagged. Every marker uses level 0, so nested lists
		// get list styles of their own rather than deeper levels.
		int listNo = getCurrentMarkerListNo();
		boolean firstMarker = currentMarkerProperties().first;
		currentMarkerProperties().first = false;
		
		final int LIST_LEVEL = 0; // только 0 уровень списка допустим
		
		Marker marker = new Marker(listNo, LIST_LEVEL, 1, firstMarker);
		
		// текущий абзац не равен нулю
		prepareParagraph(marker, currentParagraphProperties().position());
		
		addItem(marker);
	}
	
	/**
	 * Text, tab, marker, table and picture items pass through here, so a pending page break
	 * outside tables attaches to whichever of them comes next.
	 */
	private void addItem(CustomItem item) {
		// если нужен разрыв страницы
		if (cellData == null && pageBreakFlag) {
			pageBreakFlag = false;
			
			if (currentData().itemList.isEmpty()) {
				// текущий абзац должен завершиться
				currentParagraphProperties().resetPosition();
				addText("");
			}
			// помечаем добавляемый элемент, как элемент разрыва страницы
			item.pageBreakBefore(true);
		}
		
		currentData().addItem(item);

		// -11 - номер стиля элемента-маркера
		if (item.styleNo() == -11) {
			// lastMarkerIndex remembers where the marker went; when the very next item lands
			// directly after it, the marker is flagged sameAsPrev. Example: marker at index 4 and
			// next item at index 5 gives 4 + 1 == 5.
			lastMarkerIndex = currentData().itemList.size() - 1;
		} else {
			if (lastMarkerIndex >= 0) {
				if (lastMarkerIndex + 1 == currentData().itemList.size() - 1) {
					CustomItem marker = currentData().itemList.get(lastMarkerIndex);
					if (marker != null && marker.styleNo() == -11) {
						marker.sameAsPrev(true);
					}
				}
			}
		}
	} 
	
	private void pushStandartTextStyle(int stdStyle) {
		// The standard style replaces the inherited font except for the background color, so a
		// heading or link inside a highlighted region keeps its highlight.
		int background = currentFont().background;
		
		Style.Text newTextStyle = new Style.Text();
		newTextStyle.assign(style.textStyles.get(stdStyle));
		newTextStyle.background = background;
		
		textStack.add(newTextStyle);
	}

	private void pushDefaultTextStyle() {
		Style.Text newTextStyle = new Style.Text();
		// Copies style 0, dropping everything inherited from enclosing elements.
		newTextStyle.assign(style.textStyles.get(0));
		textStack.add(newTextStyle);
	}
	
	private void pushTextStyle() {
		// Pushes a copy, so changes made to the top entry are undone by popTextStyle; on an empty
		// stack it starts from style 0.
		if (textStack.isEmpty()) {
			assert (style.textStyles.size() > 0);
			pushDefaultTextStyle();
		} else {
			Style.Text newTextStyle = new Style.Text();
			newTextStyle.assign(currentFont());
			textStack.add(newTextStyle);
		}
	}

	private Style.Text currentFont() {
		return textStack.get(textStack.size() - 1);
	}

	private void popTextStyle() {
		assert (!textStack.isEmpty());
		textStack.remove(textStack.size() - 1);
	}

	/**
	 * Interns the top text style: returns the index of an equal registered style, or appends a
	 * copy and returns its new index, so identical formatting shares one style number. Registering
	 * a copy keeps later changes to the stack entry from altering the registered style.
	 */
	private int getCurrentStyleNo() {
		for (int i = 0; i < style.textStyles.size(); ++i) {
			if (currentFont().equal(style.textStyles.get(i))) {
				return i;
			}
		}
		
		Style.Text newTextStyle = new Style.Text();
		newTextStyle.assign(currentFont());
		style.textStyles.add(newTextStyle);

		return style.textStyles.size() - 1;
	}

	private void pushDefaultParaStyle() {
		ParagraphProperties pp = new ParagraphProperties();
		pp.p = new Style.Paragraph();
		pp.p.assign(style.paraStyles.get(0));
		paraStack.add(pp);
	}
	
	/**
	 * As with pushTextStyle, the copy isolates changes; the new entry's position starts at
	 * NEW_PARA, so each block tag that pushes a paragraph style begins a new paragraph with its
	 * first item.
	 */
	private void pushParaStyle() {
		if (paraStack.isEmpty()) {
			assert (style.paraStyles.size() > 0);
			pushDefaultParaStyle();
		} else {
			ParagraphProperties pp = new ParagraphProperties();
			pp.p = new Style.Paragraph();
			pp.p.assign(currentParagraph());
			paraStack.add(pp);
		}
	}

	private ParagraphProperties currentParagraphProperties() {
		return paraStack.get(paraStack.size() - 1);
	}
	
	private Style.Paragraph currentParagraph() {
		return paraStack.get(paraStack.size() - 1).p;
	}

	private void popParaStyle() {
		assert (!paraStack.isEmpty());  // стек стилей абзацов не может быть пуст
		paraStack.remove(paraStack.size() - 1);
	}

	/**
	 * Interns the top paragraph style the same way getCurrentStyleNo interns text styles.
	 */
	private int getCurrentParaNo() {
		for (int i = 0; i < style.paraStyles.size(); ++i) {
			if (currentParagraph().equal(style.paraStyles.get(i))) {
				return i;
			}
		}
		
		Style.Paragraph newParaStyle = new Style.Paragraph();
		newParaStyle.assign(currentParagraph());
		style.paraStyles.add(newParaStyle);

		return style.paraStyles.size() - 1;
	}

	// устанавливает номер и виртуальный абзац для утилиты вывода
	private void prepareParagraph(CustomItem item, byte position) {		
		// Only CONTINUE_PARA joins the item to the previous paragraph; NEW_PARA and NEW_LINE leave
		// sameAsPrev as the item was created.
		switch (position) {
			case ParagraphProperties.CONTINUE_PARA:
				item.sameAsPrev(true);
				break;
		}
		item.paraNo = getCurrentParaNo();
	}
	
	/**
	 * Registers a new innermost table holding an empty 0 x 0 Table, inheriting the background
	 * color of an enclosing table, then reads the HTML table attributes; the caller applies the
	 * inline style afterwards.
	 */
	private void pushTables(Element el) {
		TableProperties oldTp = null;
		
		if (!tables.isEmpty()) {
			oldTp = tables.get(tables.size() - 1);
		}
		
		TableProperties tp = new TableProperties();
		tp.table = createTable(0, 0);
		if (oldTp != null) {
			tp.table.color = oldTp.table.color;
		}
		tables.add(tp);
		
		String attrWidth = el.attr("width");
		if (!Strings.isVoid(attrWidth)) {
			// Width: 50% gives 50 stored as -50, 200px gives 200, and a bare 200 is taken by the
			// digits rule; point or ch widths are recognized but ignored by the switch.
			AttributeSizeUnit asUnit = getValueByUnits(attrWidth, 100);
        	if (asUnit != null) {
        		switch (asUnit.unit) {
	        		case ATTRIBUTE_SIZE_UNIT_PERCENT:
	        			// ширина в процентах хранится отрицательным числом
	        			tp.table.bestWidth = -1 * ValueCaster.toInt(asUnit.value);
	        			break;
	        		case ATTRIBUTE_SIZE_UNIT_PIXEL:
	        			tp.table.bestWidth = ValueCaster.toInt(asUnit.value);
	        			break;
	        	}
        	} else if (attrWidth.matches("\\d+")) { // цельночисленное значение без единиц измерения
        		tp.table.bestWidth = ValueCaster.toInt(attrWidth);
        	}
        }
		
		// align sets the text-align of the paragraph style pushed for this table, which popTables
		// uses for the table item itself.
		String attrTextAlign = el.attr("align");
		if (!Strings.isVoid(attrTextAlign)) {
        	executeStyleAttribute("text-align", attrTextAlign);
        }
		
		String attrBorder = el.attr("border");
		// Only plain digit strings are accepted for border, cellspacing and cellpadding; values
		// like 2px are ignored.
		if (!Strings.isVoid(attrBorder) && attrBorder.matches("\\d+")) {
			tp.table.borderWidth = ValueCaster.toInt(attrBorder);
		}
		
		String attrCellSpacing = el.attr("cellspacing");
		if (!Strings.isVoid(attrCellSpacing) && attrCellSpacing.matches("\\d+")) {
			tp.table.cellHSpacing = tp.table.cellVSpacing = ValueCaster.toInt(attrCellSpacing);
		}
		
		String attrCellPadding = el.attr("cellpadding");
		if (!Strings.isVoid(attrCellPadding) && attrCellPadding.matches("\\d+")) {
			tp.table.cellHPadding = tp.table.cellVPadding = ValueCaster.toInt(attrCellPadding);
		}
		
		String attrBGColor = el.attr("bgcolor");
		if (!Strings.isVoid(attrBGColor)) {
			StyleColorResult scResult = scanStyleColor(attrBGColor);
        	if (scResult.value) {
        		tp.table.color = Color.toColor(scResult.r, scResult.g, scResult.b);
        	}
        }
	}

	/**
	 * Runs after all rows were read. A table without rows or with an empty first row is discarded;
	 * otherwise it becomes one item in the current data, which for a nested table is the enclosing
	 * cell again because popTableRow restored cellData.
	 */
	private void popTables() {
		int lastIndex = tables.size() - 1;
		
		assert (lastIndex >= 0);
		
		Table table = tables.get(lastIndex).table;
		
		assert (table != null);
		
		if (table.rowCount() == 0 || table.getRow(0).count() == 0) {
			table = null;
			tables.get(lastIndex).table = null;
		} else {
			prepareParagraph(table, currentParagraphProperties().position());
			addItem(table);
		}
		
		tables.remove(lastIndex);
	}
	
	/**
	 * Each row is collected in a scratch 1 x 1 table, lastRow, and cellData is pointed at its
	 * first cell so the row's content is written there. The enclosing cell is saved in prevData
	 * for a nested table. firstCell makes the first td or th reuse this cell instead of adding a
	 * column.
	 */
	private void pushTableRow() {
		if (tables.isEmpty()) {
			return;
		}
		
		TableProperties lastProp = tables.get(tables.size() - 1);
		
		lastProp.lastRow = createTable(1, 1);
		lastProp.prevData = (cellData != null) ? cellData : null;
		lastProp.currentRow++;
		lastProp.currentCol = 0;
		lastProp.firstCell = true;
		
		cellData = lastProp.lastRow.cells(0, 0);
		
		// With a zero border that was not explicitly collapsed, the cell's borders are hidden too;
		// pushTableCell repeats this for each further cell.
		if (lastProp.table.borderWidth == 0 && lastProp.inheritedBorderWidth) {
			cellData.borderLeftVisible = false;
			cellData.borderRightVisible = false;
			cellData.borderTopVisible = false;
			cellData.borderBottomVisible = false;
		}
		
		// в процессе чтения ячейки могут быть записаны два раза, это безопасная мера
		cellData.itemList.clear();
	}
	
	/**
	 * Appends a row to the real table sized by assignRowProperties, then moves each scratch cell's
	 * items and attributes into it, giving empty cells an empty text item.
	 */
	private void popTableRow() {
		if (tables.isEmpty()) {
			return;
		}
		
		assignRowProperties();
		
		TableProperties lastTableProp = tables.get(tables.size() - 1);
		Table table = lastTableProp.table;
		Table lastRow = lastTableProp.lastRow;
		CellData cell;
		int currentRow = lastTableProp.currentRow;
		
		int lastRowCount = lastRow.getRow(0).count();
		for (int c = 0; c < lastRowCount; ++c) {
			cell = lastRow.cells(0, c);

			if (cell != null) {
				table.cells(currentRow, c).itemList.clear();
				table.cells(currentRow, c).moveFrom(cell);
				table.cells(currentRow, c).assignAttributesFrom(cell, true, 1, 1);
				
				if (cell.rowSpan > 1) {
					c += cell.rowSpan - 1;
				}
				
				if (table.cells(currentRow, c).itemList.size() == 0) {
					table.cells(currentRow, c).addEmptyText();
				}
			}
		}
		
		// мы можем получить таблицу, в которой в одной из строчек меньше столбцов, чем в каких-то других
		int mainCount = table.getRow(0).count();
		if (lastRowCount < mainCount) {
			int colSpan = mainCount - lastRowCount;
			
			safeMergeCells(table, currentRow, lastRowCount - 1, colSpan + 1, 1, false);
		}
		
		// The scratch row shrinks back to one cell and cellData returns to the enclosing cell, or
		// null for a top-level table, so later items go to the right data.
		lastRow.reset(1, 1);
		cellData = lastTableProp.prevData;
		lastTableProp.prevData = null;
	}
	
	/**
	 * For ol the type attribute picks the numbering kind, with unknown or missing values treated
	 * like 1; ul keeps listType 0.
	 */
	private void pushMarkers(Element el, boolean checkType) {
		MarkerProperties markerProp = new MarkerProperties();
		
		if (checkType) {
			String value = el.attr("type");
			
			if (!Strings.isVoid(value)) {
				switch (value)
				{
					case "I":
						markerProp.listType = 7;
						break;
					case "i":
						markerProp.listType = 6;
						break;
					case "A":
						markerProp.listType = 5;
						break;
					case "a":
						markerProp.listType = 4;
						break;
					case "1":
					default:
						markerProp.listType = 3;
						break;
				}
			} else {
				markerProp.listType = 3;
			}
		}			
		
		markerStack.add(markerProp);
	}
	
	private void popMarkers() {
		// стек маркер-стилей не должен быть пуст
		assert (!markerStack.isEmpty());  
		markerStack.remove(markerStack.size() - 1);
		// lastMarkerIndex is cleared only when the outermost list closes.
		if (markerStack.isEmpty()) {
			lastMarkerIndex = -1;
		}
	}
	
	private MarkerProperties currentMarkerProperties() {
		return markerStack.get(markerStack.size() - 1);
	}
	
	/**
	 * Interns a one-level list style built from the current font and list type: type 0 gets the
	 * format "- ", every other type "%s. ". Existing list styles are matched on their first level,
	 * skipping any without levels. If none matches, a new non-standard style named with its index
	 * is appended and that index returned.
	 */
	private int getCurrentMarkerListNo() {
		// формируем вспомогательную структуру для хранения информации о текущем списке
		Style.ListLevel curListLevel = new Style.ListLevel();
		
		curListLevel.fontName = currentFont().name;
		curListLevel.fontSize = currentFont().size;
		curListLevel.fontStyle = currentFont().style;
		curListLevel.fontColor = currentFont().color;
		
		// получаемая нумерация или маркер (при type = 0)
		curListLevel.type = currentMarkerProperties().listType;
		// определяем как нумеруется списко и/или как указывать маркер
		if (curListLevel.type == 0) {
			curListLevel.formatString = "- ";
		} else {
			curListLevel.formatString = "%s. ";
		}
		
		for (int i = 0; i < style.listStyles.size(); ++i) {
			if (style.listStyles.get(i).levels.isEmpty()) {
				// такого быть не должно, но все-таки
				continue;
			}
				
			// список, к которому мы пришли, не должен быть пуст
			Style.ListLevel ll = style.listStyles.get(i).levels.get(0);
			if (ll != null && ll.equal(curListLevel)) {
				return i;
			}
		}
		
		
		int index = style.listStyles.size();
		
		Style.List newList = new Style.List();
		
		newList.styleName = "<новый стиль " + index + ">";
		newList.standart = false;
		newList.levels = new ArrayList<Style.ListLevel>();
		newList.levels.add(curListLevel);
		style.listStyles.add(newList);
		
		return index;
	}
	
	/**
	 * The first cell of a row uses the scratch cell prepared by pushTableRow; each further cell
	 * advances currentCol and, when that reaches the scratch row's width, inserts a column there,
	 * so the scratch row grows by one per cell.
	 */
	private void pushTableCell(Element el, boolean header) {
    	if (tables.isEmpty()) {
			return;
		}
		
		TableProperties tableProp = tables.get(tables.size() - 1);
		
		if (tableProp.firstCell) {
			// просто пропускаем первое открывающиеся <TD>
			tableProp.firstCell = false;
		} else {
			int currentCol = ++tableProp.currentCol;
			Table lastRow = tableProp.lastRow;

			if (currentCol == lastRow.getRow(0).count()) {
				lastRow.insertCols(currentCol, 1);
			}

			cellData = lastRow.cells(0, currentCol);
			
			if (tableProp.table.borderWidth == 0 && tableProp.inheritedBorderWidth) {
				cellData.borderLeftVisible = false;
				cellData.borderRightVisible = false;
				cellData.borderTopVisible = false;
				cellData.borderBottomVisible = false;
			}
			
			// в процессе чтения ячейки могут быть записаны два раза, это безопасная мера
			cellData.itemList.clear();
		}
		
		if (header) {
			// заголовок: по центру, жирным
			currentParagraph().align = 2;
			// Assignment rather than OR replaces all font bits with bold; the style came from
			// pushDefaultTextStyle just before, and the caller applies any inline style after
			// this.
			currentFont().style = 1;
		}
		
		String attrBGColor = el.attr("bgcolor");
		if (!Strings.isVoid(attrBGColor)) {
			StyleColorResult scResult = scanStyleColor(attrBGColor);
			if (scResult.value) {
				cellData.color = Color.toColor(scResult.r, scResult.g, scResult.b);
			}
        }
		
		// Width follows the same rules as the table width in pushTables.
		String attrWidth = el.attr("width");
		if (!Strings.isVoid(attrWidth)) {
			AttributeSizeUnit asUnit = getValueByUnits(attrWidth, 100);
        	if (asUnit != null) {
        		switch (asUnit.unit) {
	        		case ATTRIBUTE_SIZE_UNIT_PERCENT:
	        			// ширина в процентах хранится отрицательным числом
	        			cellData.bestWidth = -1 * ValueCaster.toInt(asUnit.value);
	        			break;
	        		case ATTRIBUTE_SIZE_UNIT_PIXEL:
	        			cellData.bestWidth = ValueCaster.toInt(asUnit.value);
	        			break;
	        	}
        	} else if (attrWidth.matches("\\d+")) { // цельночисленное значение без единиц измерения
        		cellData.bestWidth = ValueCaster.toInt(attrWidth);
        	}
        }
	}
    	
	/**
	 * A cell must not be empty: if nothing was written into the current scratch cell, an empty
	 * text item is added to it through currentData. cellData keeps pointing at this cell until the
	 * next cell or the end of the row.
	 */
	private void popTableCell() {
		if (tables.isEmpty()) {
			return;
		}
		
		TableProperties tableProp = tables.get(tables.size() - 1);
		int currentCol = tableProp.currentCol;

		Table lastRow = tableProp.lastRow;
		if (lastRow.cells(0, currentCol).itemList.size() == 0) {
			// если последняя созданная таблица данных (ячейка) не содержит ни одного сообщения, то это недопустимо
			addText("");
		}
	}
	
	/**
	 * Routes added items into the cell being filled while inside a table row, otherwise into the
	 * document body.
	 */
	private Data currentData() {
		if (cellData != null) {
			return cellData;
		}
		
		return data;
	}
	
	/**
	 * Grows the real table to take the row held in lastRow. The first row fixes the column count;
	 * a later wider row inserts the extra columns and merges the last original column across them
	 * in every earlier row. Example: 2 columns and a row of 4 give span 3, two columns inserted at
	 * index 2, and column 1 merged over 3 columns in rows 0 to currentRow - 1. A narrower row is
	 * padded later in popTableRow.
	 */
	private void assignRowProperties() {
		TableProperties lastTableProp = tables.get(tables.size() - 1);
		int currentRow = lastTableProp.currentRow;
		Table table = lastTableProp.table;
        Table lastRow = lastTableProp.lastRow;
        
        boolean firstRow = table.rowCount() == 0;
        
		table.insertRows(table.rowCount(), 1);
		
		// добавляем недостающие столбцы у таблицы
		if (!firstRow) {
			int tableCols = table.getRow(0).count(); // кол-во столбцов в таблице
			
			assert (tableCols > 0); // таблица не может не содержать ни одного столбца
			int lastRowCols = lastRow.getRow(0).count(); // кол-во столбцов в последней строке
	
			// новая строка содержит больше ячеек чем изначальнная
			if (tableCols < lastRowCols) {
				int span = lastRowCols - tableCols + 1;
				
				table.insertCols(tableCols, span - 1);
				
				// ячейки в рамках всё таблицы должны быть объединены
				if (currentRow > 0) {
					// исключение нулевой строки из запроса
					if (span > 1) {
						safeMergeCells(table, 0, tableCols - 1, span, 1, false);
					}
					
					for (int r = 1; r < currentRow; ++r) {
						if (span > 1) {
							safeMergeCells(table, r, tableCols - 1, span, 1, false);
						}
					}
				}
			}
		} else {
			table.insertCols(0, lastRow.getRow(0).count());
		}
		
		assert (table.rowCount() > 0); // таблица должна иметь хотя бы одну строку уже к этому моменту
		assert (table.getRow(0).count() > 0); // таблица должна иметь хотя бы один столбец уже к этому моменту
	}
	
	/**
	 * A null cell means the position is already covered by a merge; the merge then starts from its
	 * main cell, moving topRow to that row and widening colSpan by the distance, so a main cell at
	 * column 1 and a requested column 3 add 2 to colSpan.
	 */
	private void safeMergeCells(Table table, int topRow, int leftCol, int colSpan, int rowSpan, boolean changeBestWidth) {
		CellData cell = table.cells(topRow, leftCol);
		
		if (cell == null) {
			Table.MergeResult mResult = table.getMainCell(topRow, leftCol);
			
			cell = mResult.data;
			
			colSpan += leftCol - mResult.c;
			
			topRow = mResult.r;
			leftCol = mResult.c;
			
		}
		
		assert (cell != null);

		table.mergeCells(topRow, leftCol, colSpan, rowSpan, changeBestWidth);
	}
	
	/**
	 * Returns value false when the text is not understood, so callers keep the old color. Named
	 * colors are tried first, ignoring case, then the rgb(...) and # forms.
	 */
	private StyleColorResult scanStyleColor(String value) {
		StyleColorResult scResult = new StyleColorResult();
		
		scResult.value = false;
		
		// если цвет задан стандартным именем
		Color.BasicColorDesc[] basicColors = Color.getBasicColorDesc();
        for (int i = 0; i < basicColors.length; ++i) {
        	Color.BasicColorDesc bcd = basicColors[i];
        	
            if (bcd.desc.compareToIgnoreCase(value) == 0) {
            	// The packed color holds red in the low byte, then green, then blue.
            	scResult.r = (byte)((bcd.color)&0xff);
            	scResult.g = (byte)((bcd.color>>8)&0xff);
            	scResult.b = (byte)((bcd.color>>16)&0xff);
                scResult.value = true;
            	return scResult;
            }
        }
        
        // если цвет задан как rgb(100, 20, 30)
        if (value.startsWith("rgb")) {
        	int index1 = value.indexOf('(') + 1;
        	int index2 = value.indexOf(')');
        	
    		// A missing parenthesis makes index1 0 or index2 -1, so this check rejects the text.
    		if (index1 >= index2) {
    			return scResult;
    		}
    			
        	value = value.substring(index1, index2);
        	
        	String strs[] = value.split(",");
        	
        	// Components are cast to byte after parsing, and any components beyond the third are
        	// ignored.
        	if (strs.length >= 3) {
        		scResult.r = (byte)(ValueCaster.toInt(strs[0].trim()));
        		scResult.g = (byte)(ValueCaster.toInt(strs[1].trim()));
        		scResult.b = (byte)(ValueCaster.toInt(strs[2].trim()));
        		scResult.value = true;
        	}
        } else if (value.startsWith("#")) {
        	String hex = value;
        	
        	// Short forms are expanded by doubling each of the first three digits: #abc becomes
        	// #aabbcc. Lengths 5 and 6 also keep only their first three digits.
        	if (hex.length() >= 4 && hex.length() < 7) {
        		hex = "#" + Strings.dup(value.charAt(1), 2) + 
        				    Strings.dup(value.charAt(2), 2) +
        				    Strings.dup(value.charAt(3), 2);
        		
        	}
        	
        	// Only strings of seven or more characters reach Color.hexToRgb; a lone # or #ab is
        	// rejected.
        	if (hex.length() >= 7) {
        		int[] rgb = Color.hexToRgb(hex);
        		scResult.r = (byte) rgb[0];
        		scResult.g = (byte) rgb[1];
        		scResult.b = (byte) rgb[2];
        		scResult.value = true;
        	}
        }
		return scResult;
	}
	
	/**
	 * Looks up image bytes through the observer by the src value, with a leading cid: removed, and
	 * adds a Picture only when non-empty content comes back.
	 */
	private void readImage(Element el) throws Throwable {
		byte picContent[] = null;
		byte picContentSrc[];
		String attrSrc;
		AttributeSizeUnit asUnit;
		
		attrSrc = el.attr("src");
		
        if (!Strings.isVoid(attrSrc)) {
        	if (attrSrc.startsWith("cid:")) {
        		attrSrc = attrSrc.substring(4, attrSrc.length());
        	}
        		
        	picContentSrc = iObserverPicture.getImageContentById(attrSrc);  
        	if (picContentSrc != null && picContentSrc.length > 0) {
        		picContent = picContentSrc;
        	}
        }
        
        if (picContent == null) {
        	return;
        }
		
		Picture pic = new Picture();
		
		pic.content = picContent;
	
        // Width and height are taken from px, pt and ch values without unit conversion;
        // percentages and bare numbers leave those fields unset here.
        attrSrc = el.attr("width");
        if (!Strings.isVoid(attrSrc)) {
        	asUnit = getValueByUnits(attrSrc, 0);
        	if (asUnit != null && asUnit.unit != ATTRIBUTE_SIZE_UNIT_PERCENT) {
        		pic.width = ValueCaster.toInt(asUnit.value);
        	}
        }
        
        attrSrc = el.attr("height");
        if (!Strings.isVoid(attrSrc)) {
        	asUnit = getValueByUnits(attrSrc, 0);
        	if (asUnit != null && asUnit.unit != ATTRIBUTE_SIZE_UNIT_PERCENT) {
        		pic.height = ValueCaster.toInt(asUnit.value);
        	}
        }
		
        // Goes through addItem, so a pending page break attaches to the picture.
        addItem(pic);
	}
}
