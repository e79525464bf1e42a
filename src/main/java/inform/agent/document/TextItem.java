/*
 * Holds a text run with its style number and string, and serializes it the same way as other
 * items: non-empty text and non-zero style and paragraph numbers are tagged into a nested buffer,
 * which is emitted under tag 1 followed by raw tag 0xCA.
 */
package inform.agent.document;

import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;

/**
 * <p/>
 * Текст в тексе документа.
 */
public class TextItem extends CustomItem
{
		/**
		 * Идентификатор стиля.
		 */
		protected int styleNo = 0;
		/**
		 * Содержимое элемента.
		 */
		protected String itemText;

		/**
		 * @return {@link #styleNo}
		 */
		@Override
		public int styleNo() { return styleNo; }

		public void setStyleNo(int value)
		{
				styleNo = value;
		}

		public String itemText()
		{
				return itemText;
		}

		public void setItemText(String v)
		{
				itemText = v;
		}

		@Override
		public void store(TaggedWriter out) throws Throwable
		{
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				TaggedWriter sout = new TaggedWriter(os);

				if (!Strings.isVoid(itemText))
						sout.putAnsi(1, itemText);
				if (styleNo != 0)
						sout.putInt32(2, styleNo);
				if (paraNo != 0)
						sout.putInt32(3, paraNo);
				if (!sameAsPrev())
				{
						if (br())
								sout.putEmpty(5);
						else
								sout.putEmpty(4);
				}

				sout.flush();
				// With empty text, zero style and paragraph numbers and sameAsPrev() true, nothing
				// is tagged, so the item leaves no trace in the output.
				if (os.size() > 0)
				{
						out.putEmpty(1);
						out.putRaw(0xCA, os);
				}
		}
}
