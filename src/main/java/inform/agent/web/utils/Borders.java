package inform.agent.web.utils;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

import org.mozilla.javascript.Scriptable;

/**
* Тип линий обрамления ячеек таблицы
* <br>Поддержанные типы линий:
* - {@link BorderStyle#DOTTED};
* - {@link BorderStyle#THIN};
* - {@link BorderStyle#MEDIUM};
* - {@link BorderStyle#THICK};
* - {@link BorderStyle#DOUBLE}.
*/
public class Borders {
	/**
	 * Рамки ячейки
	 * @param scope Rhino scope
	 */
	public Borders(Scriptable scope) {}

	/** Вариант {@link Borders} */
	public static class Cloned extends Borders {
		/**
		 * Вариант {@link Borders}
		 * @param scope Rhino scope
		 */
		public Cloned(Scriptable scope) { super(scope); }
	}

	//--- methods: JavaScript Object ---
	/**
	* JavaScript Object Property
	* @return engine class name
	*/
	public String getClassName() { return "Borders"; }

	//--- fields ---///
	public final BorderStyle
		leftBorder = new BorderStyle(),
		rightBorder = new BorderStyle(),
		topBorder = new BorderStyle(),
		bottomBorder = new BorderStyle(),
		verticalBorder = new BorderStyle(),
		horizontalBorder = new BorderStyle();
	// true, пока рамки не заданы явно (загрузкой или через свойства)
	private boolean inherited = true;

	//--- storage ---
	//--- load ---//
	public boolean isInherited() { return inherited; }
	public void load(TaggedReader in) throws IOException, TaggedReaderException {
		inherited = false;
		while (in.next())
		switch (in.getCurrentTag()) {
			case TAG_WEB_BORDER_LEFT: leftBorder.load(in.getSubStreamReader()); break;
			case TAG_WEB_BORDER_RIGHT: rightBorder.load(in.getSubStreamReader()); break;
			case TAG_WEB_BORDER_TOP: topBorder.load(in.getSubStreamReader()); break;
			case TAG_WEB_BORDER_BOTTOM: bottomBorder.load(in.getSubStreamReader()); break;
			case TAG_WEB_BORDER_HORZ: horizontalBorder.load(in.getSubStreamReader()); break;
			case TAG_WEB_BORDER_VERT: verticalBorder.load(in.getSubStreamReader()); break;
		}
	}

	//--- docStore ---//
	public void docStore(TaggedWriter out) throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		TaggedWriter writer = new TaggedWriter(stream);
		leftBorder.storeAs(TAG_WEB_BORDER_LEFT, stream, writer, out);
		rightBorder.storeAs(TAG_WEB_BORDER_RIGHT, stream, writer, out);
		topBorder.storeAs(TAG_WEB_BORDER_TOP, stream, writer, out);
		bottomBorder.storeAs(TAG_WEB_BORDER_BOTTOM, stream, writer, out);
		out.flush();
	}
	public void docStoreAs(int tag, TaggedWriter out) throws IOException {
		if (inherited)
			return;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		TaggedWriter writer = new TaggedWriter(stream);
		docStore(writer);
		out.putRaw(tag, stream);
	}

	//--- getters and setters ---
	/**
	 * Property
	 * @return border
	 */
	public BorderStyle getBottomBorder() { return bottomBorder; }
	/**
	 * Property
	 * @return border
	 */
	public BorderStyle getHorizontalBorder() { return horizontalBorder; }
	/**
	 * Property
	 * @return border
	 */
	public BorderStyle getLeftBorder() { return leftBorder; }
	/**
	 * Property
	 * @return border
	 */
	public BorderStyle getRightBorder() { return rightBorder; }
	/**
	 * Property
	 * @return border
	 */
	public BorderStyle getTopBorder() { return topBorder; }
	/**
	 * Property
	 * @return border
	 */
	public BorderStyle getVerticalBorder() { return verticalBorder; }
	/**
	 * Flag: рамки не заданы явно
	 * @return inherited
	 */
	public boolean getIsInherited() { return inherited; }
	/**
	 * Flag: рамки не заданы явно
	 * @param isInherited flag to set
	 */
	public void setIsInherited(boolean isInherited) { inherited = isInherited; }
	/**
	* Property
	* <br>Default value: 0
	* @return color
	*/
	public int getHorzColor() { return horizontalBorder.getColor(); }
	/**
	 * Property
	 * <br>Default value: 0
	 * @param style color to set
	 */
	public void setHorzColor(int style) { inherited = false; horizontalBorder.setColor(style); }
	public int getVertColor() { return verticalBorder.getColor(); }
	public void setVertColor(int style) { inherited = false; verticalBorder.setColor(style); }
	public int getLeftColor() { return leftBorder.getColor(); }
	public void setLeftColor(int style) { inherited = false; leftBorder.setColor(style); }
	public int getRightColor() { return rightBorder.getColor(); }
	public void setRightColor(int style) { inherited = false; rightBorder.setColor(style); }
	public int getTopColor() { return topBorder.getColor(); }
	public void setTopColor(int style) { inherited = false; topBorder.setColor(style); }
	public int getBottomColor() { return bottomBorder.getColor(); }
	public void setBottomColor(int style) { inherited = false; bottomBorder.setColor(style); }

	/**
	* Property: Style of horizontal border
	* <br>Default value: {@link BorderStyle#NONE}
	* @return style
	*/
	public int getHorz() { return horizontalBorder.getType(); }
	/**
	 * Property: Style of horizontal border
	 * <br>Default value: {@link BorderStyle#NONE}
	 * @param style to set
	 */
	public void setHorz(int style) { inherited = false; horizontalBorder.setType(style); }
	public int getVert() { return verticalBorder.getType(); }
	public void setVert(int style) { inherited = false; verticalBorder.setType(style); }
	public int getLeft() { return leftBorder.getType(); }
	public void setLeft(int style) { inherited = false; leftBorder.setType(style); }
	public int getRight() { return rightBorder.getType(); }
	public void setRight(int style) { inherited = false; rightBorder.setType(style); }
	public int getTop() { return topBorder.getType(); }
	public void setTop(int style) { inherited = false; topBorder.setType(style); }
	public int getBottom() { return bottomBorder.getType(); }
	public void setBottom(int style) { inherited = false; bottomBorder.setType(style); }
	/**
	 * Helper method
	 * @param borders to copy
	 */
	public void assign(Borders borders) {
		if (borders.inherited)
			reset();
		else {
			leftBorder.assign(borders.leftBorder);
			rightBorder.assign(borders.rightBorder);
			topBorder.assign(borders.topBorder);
			bottomBorder.assign(borders.bottomBorder);
			verticalBorder.assign(borders.verticalBorder);
			horizontalBorder.assign(borders.horizontalBorder);
		}
	}
	public void assignCopy(Borders borders) {
		inherited = borders.inherited;
		if (borders.inherited)
			reset();
		else {
			leftBorder.assign(borders.leftBorder);
			rightBorder.assign(borders.rightBorder);
			topBorder.assign(borders.topBorder);
			bottomBorder.assign(borders.bottomBorder);
			verticalBorder.assign(borders.verticalBorder);
			horizontalBorder.assign(borders.horizontalBorder);
		}
	}

	private void reset() {
		leftBorder.reset();
		rightBorder.reset();
		topBorder.reset();
		bottomBorder.reset();
		verticalBorder.reset();
		horizontalBorder.reset();
	}

	//--- tags ---
	public static final int
		TAG_WEB_BORDER_LEFT = 0x1,
		TAG_WEB_BORDER_RIGHT = 0x2,
		TAG_WEB_BORDER_TOP = 0x3,
		TAG_WEB_BORDER_BOTTOM = 0x4,
		TAG_WEB_BORDER_HORZ = 0x5,
		TAG_WEB_BORDER_VERT = 0x6;
}
