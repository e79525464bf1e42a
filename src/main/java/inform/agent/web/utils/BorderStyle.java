package inform.agent.web.utils;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
* Поддержанные типы линий:
* - {@link #NONE};
* - {@link #DOTTED};
* - {@link #THIN};
* - {@link #MEDIUM};
* - {@link #THICK};
* - {@link #DOUBLE}.
*/
public class BorderStyle {
	//--- methods: JavaScript Object ---
	/**
	* JavaScript Object Property
	* @return engine class name
	*/
	public String getClassName() { return "Border"; }

	//--- JavaScript Object: Properties ---
	/**
	* Свойство: цвет линии. Значение по умолчанию: 0.
	* @return code ID color
	*/
	public int getColor() { return color; }
	/**
	 * Свойство: цвет линии. Значение по умолчанию: 0.
	 * @param color to set
	 */
	public void setColor(int color) { this.color = color; }

	/**
	* Свойство: тип линии. Значение по умолчанию: {@link #NONE}.
	* @return type
	*/
	public int getType() { return type; }
	/**
	 * Свойство: тип линии. Значение по умолчанию: {@link #NONE}.
	 * @param type to set
	 */
	public void setType(int type) { this.type = type; }

	/**
	 * Helper method
	 */
	public void reset() {
		type = NONE;
		color = 0;
	}
	/**
	 * Helper method
	 * @param style to copy
	 */
	public void assign(BorderStyle style) {
		type = style.type;
		color = style.color;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof BorderStyle) {
			BorderStyle that = (BorderStyle)obj;
			// Equal when type and color match. Non-BorderStyle objects fall back to identity
			// comparison.
			return that.type == type && that.color == color;
		}
		else
			return super.equals(obj);
	}

	@Override
	public int hashCode() {
		// Combines the same two fields that equals compares, as the equals/hashCode contract
		// requires.
		int hash = 7;
		hash = 19*hash + this.type;
		hash = 19*hash + this.color;
		return hash;
	}

	private int
		type = NONE,
		color = 0;

	/**
	* Тип линии: отсутствие отрисовки
	*/
	public static final int NONE = 0;
	/**
	* Тип линии: пунктир
	*/
	public static final int DOTTED = 1;
	/**
	* Тип линии: тонкая
	*/
	public static final int THIN = 2;
	/**
	* Тип линии: средняя
	*/
	public static final int MEDIUM = 3;
	/**
	* Тип линии: толстая
	*/
	public static final int THICK = 4;
	/**
	* Тип линии: двойная
	*/
	public static final int DOUBLE = 5;
	//--- tags ---
	public static final int
			TAG_WEB_BORDER_STYLE = 0x1,
			TAG_WEB_BORDER_COLOR = 0x2;

	//--- storage ---
	//--- load ---//
	public void load(TaggedReader in) throws IOException, TaggedReaderException {
		// Reads until the stream ends. Unknown tags are skipped. Fields absent from the stream
		// keep their current values, since load does not reset.
		while (in.next())
		switch (in.getCurrentTag()) {
			case TAG_WEB_BORDER_STYLE: type = in.getInt(); break;
			case TAG_WEB_BORDER_COLOR: color = in.getInt(); break;
		}
	}

	//--- store ---//
	public void store(TaggedWriter out) throws IOException {
		// Both values are always written, defaults included.
		out.putInt32(TAG_WEB_BORDER_STYLE, type);
		out.putInt32(TAG_WEB_BORDER_COLOR, color);
		out.flush();
	}

	//--- store for document ---//
	public void storeAs(int tag, ByteArrayOutputStream stream, TaggedWriter writer, TaggedWriter out) throws IOException {
			// stream and writer are scratch objects supplied by the caller and reused across
			// calls. Resetting first means each tag carries only this border's bytes, not the
			// previous one's.
			stream.reset();
			writer.reset(stream);
			store(writer);
			out.putRaw(tag, stream);
	}
}
