package inform.agent.document;

import inform.adt.Strings;

import java.util.HashSet;

/**
 * <p/>
 * Сборщик используемых стилей для обеспечения компактности документа.
 */
public class UsedStyleFinder
{
		/**
		 * Используемые стили текста.
		 */
		public HashSet<Integer> usedTextStyles = new HashSet<Integer>();
		/**
		 * Используемые стили абзацев
		 */
		public HashSet<Integer> usedParaStyles = new HashSet<Integer>();
		/**
		 * Используемые стили списков.
		 */
		public HashSet<Integer> usedListStyles = new HashSet<Integer>();

		/**
		 * Собирает использованные стили документа, в том числе все стили объединенных ячеек таблиц.
		 *
		 * @param data ссылка на данные документа
		 */
		public void prepare(Data data)
		{
				for (int i = 0; i < data.itemList.size(); ++i)
				{
						CustomItem item = data.itemList.get(i);

						if (item instanceof Table)
						{
								for (int r = 0; r < ((Table) item).rowCount(); ++r)
										for (int c = 0; c < ((Table) item).colCount(); ++c)
										{
												CellData cell = ((Table) item).cells(r, c);
												if (cell != null)
														prepare(cell);
										}
						}
						else
						{
								// Items with style number -300 are not supported here and stop the
								// collection with an Error.
								if (item.styleNo() == -300)
										throw new Error("Метод prepare не готов для параметров");
								if (item instanceof Marker)
										usedListStyles.add(((Marker) item).listNo);
						}

						String text;
						// An empty text item that continues the previous one, or is the last item,
						// adds no styles.
						if (!(item instanceof TextItem) || !Strings.isVoid(text = ((TextItem) item).itemText()) || !item.sameAsPrev() && i + 1 != data.itemList.size())
						{
								// Style -12 is a TabItem, whose text style is held in textStyleNo;
								// other negative style numbers add no text style.
								if (item.styleNo() == -12)
										usedTextStyles.add(((TabItem) item).textStyleNo);
								else if (item.styleNo() >= 0)
										usedTextStyles.add(item.styleNo());

								usedParaStyles.add(item.paraNo);
						}
				}
		}
}
