package inform.agent.document;

import java.util.ArrayList;

/**
 * <p/>
 * Строка таблицы.
 */
public class TableRow
{
		/**
		 * Ячейки строки.
		 */
		private ArrayList<CellData> cellDatas = new ArrayList<CellData>();

		/**
		 * Первоначальна инициализация строки с указанием количеств столбцов.
		 *
		 * @param colCount количество столбцов в строке
		 */
		public void init(int colCount)
		{
				// A zero or negative count leaves the row empty.
				for (; colCount > 0; --colCount)
						add();
		}

		/**
		 * Добавление новой ячейки в конец строки.
		 *
		 * @return добавленная ячейка
		 */
		public CellData add()
		{
				CellData cell = new CellData();
				cellDatas.add(cell);
				return cell;
		}

		/**
		 * Вставка новой ячейки.
		 *
		 * @param index позиция для вставки
		 * @return вставленная ячейка
		 */
		public CellData insert(int index)
		{
				CellData cell = new CellData();
				cellDatas.add(index, cell);
				return cell;
		}

		/**
		 * Возвращает ячейку.
		 *
		 * @param index индекс ячейки
		 * @return ячейка
		 */
		public CellData get(int index)
		{
				return cellDatas.get(index);
		}

		/**
		 * Возвращает количество ячеек в строке.
		 *
		 * @return количество ячеек
		 */
		public int count()
		{
				return cellDatas.size();
		}

		/**
		 * Освобождение ячейки.
		 *
		 * @param index индекс освобождаемой ячейки
		 */
		public void releaseCell(int index)
		{
				// The slot is kept as null instead of removed, so column indexes of later cells
				// stay unchanged.
				cellDatas.set(index, null);
		}

}
