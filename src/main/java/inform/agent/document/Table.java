package inform.agent.document;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;

import java.util.ArrayList;

/**
 * <p/>
 * Таблица.
 */
public class Table extends CustomItem
{
		/**
		 * Цвет фона таблицы.
		 */
		public int color = 0x00FFFFFF;
		/**
		 * Цвет границ ячейки.
		 */
		public int cellBorderColor = 0;
		/**
		 * Желаемая ширина таблицы.
		 */
		public int bestWidth = 0;
		/**
		 * Ширина границы таблицы.
		 */
		public int borderWidth = 0;
		/**
		 * Расстояние между содержимым ячейки и ее границей.
		 */
		public int cellHPadding = 1;
		public int cellVPadding = 1;
		/**
		 * Расстояние между границами ячеек таблицы.
		 */
		public int cellHSpacing = -1;
		public int cellVSpacing = -1;
		/**
		 * Признак видимости левой границы таблицы.
		 */
		public boolean borderLeftVisible = true;
		/**
		 * Признак видимости правой границы таблицы.
		 */
		public boolean borderRightVisible = true;
		/**
		 * Признак видимости верхней границы таблицы.
		 */
		public boolean borderTopVisible = true;
		/**
		 * Признак видимости нижней границы таблицы.
		 */
		public boolean borderBottomVisible = true;

		/**
		 * Each row holds colCount() slots; a slot becomes null after its cell is merged into
		 * another, and the covering cell is found with getMainCell.
		 */
		private ArrayList<TableRow> rows;

		/**
		 * Вспомогат. структура, возвращаемая из {@link  #getMainCell getMainCell} и {@link #startMergeCells startMergeCells}.
		 */
		public static class MergeResult
		{
				int r;
				int c;
				CellData data;
				boolean value;
		}

		public Table()
		{
				rows = new ArrayList<TableRow>();
		}

		/**
		 * @return идентификатор стиля таблицы
		 */
		@Override
		public int styleNo()
		{
				return -60;
		}

		/**
		 * Первоначальна инициализация таблицы с указанием количества строк и колонок.
		 *
		 * @param rowCount количество строк
		 * @param colCount количество столбце
		 * @param data     ссылка на документ
		 */
		public void init(int rowCount, int colCount, Data data)
		{
				// The data argument is unused; every row gets the same column count.
				for (int i = 0; i < rowCount; ++i)
						addRow(colCount);
		}

		/**
		 * Добавление новой строки в таблицу с указанием количества столбцов.
		 *
		 * @param colCount количество столбцов в строке
		 * @return добавленная строка
		 */
		public TableRow addRow(int colCount)
		{
				TableRow row = new TableRow();
				row.init(colCount);
				rows.add(row);
				return row;
		}

		/**
		 * Вставка новой строки в таблицу с указанием количество столбцов и места вставки.
		 *
		 * @param index    индекс вставки
		 * @param colCount количество столбцов в строке
		 * @return вставленная строка
		 */
		private TableRow insertRow(int index, int colCount)
		{
				TableRow row = new TableRow();
				row.init(colCount);
				rows.add(index, row);
				return row;
		}

		/**
		 * Вставка новых строк.
		 *
		 * @param index     индекс вставки
		 * @param rowsCount количество строк
		 */
		public void insertRows(int index, int rowsCount)
		{
				// Each new row is inserted at the same index, so later ones push earlier ones
				// down; the column count comes from row 0, which is 0 for an empty table.
				for (int i = 0; i < rowsCount; ++i)
						insertRow(index, colCount());
		}

		/**
		 * Вставка новой колонки.
		 *
		 * @param index     индекс вставки
		 * @param colsCount количество колонок
		 */
		public void insertCols(int index, int colsCount)
		{
				// Columns are inserted in every row so rows stay the same length.
				for (int r = 0; r < rows.size(); ++r)
						for (int c = 0; c < colsCount; ++c)
								rows.get(r).insert(index);
		}

		/**
		 * Сброс таблицы, очистка всех ячеек и строк.
		 *
		 * @param rowCount новое количество строк
		 * @param colCount новое количество столбцов
		 */
		public void reset(int rowCount, int colCount)
		{
				rows.clear();
				for (int i = 0; i < rowCount; ++i)
						addRow(colCount);
		}

		/**
		 * Возвращает строку.
		 *
		 * @param index индекс строки
		 * @return строка
		 */
		public TableRow getRow(int index)
		{
				return rows.get(index);
		}

		/**
		 * Количество строк в таблице.
		 *
		 * @return количество строк
		 */
		public int rowCount()
		{
				return rows.size();
		}

		/**
		 * Количество колонок в таблице.
		 *
		 * @return количество колонок
		 */
		public int colCount()
		{
				if (rows.size() > 0)
						return rows.get(0).count();
				return 0;
		}

		/**
		 * Возвращает данные ячейки.
		 *
		 * @param r индекс строки ячейки
		 * @param c индекс колонки ячейки
		 * @return данные ячейки или <code>null</code>
		 */
		public CellData cells(int r, int c)
		{
				return rows.get(r).get(c);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void store(TaggedWriter out) throws Throwable
		{
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				TaggedWriter sout = new TaggedWriter(os);

				sout.putInt32(1, rows.size());
				// Reads row 0, so storing a table with no rows throws.
				sout.putInt32(2, rows.get(0).count());

				sout.putInt32(11, color);
				sout.putInt32(12, cellBorderColor);

				if (bestWidth != 0)
						sout.putInt32(13, bestWidth);
				if (borderWidth != 0)
						sout.putInt32(14, borderWidth);

				if (cellHSpacing != -1)
						sout.putInt32(15, cellHSpacing);
				if (cellVSpacing != -1)
						sout.putInt32(16, cellVSpacing);

				if (cellHPadding != 1)
						sout.putInt32(17, cellHPadding);
				if (cellVPadding != 1)
						sout.putInt32(18, cellVPadding);

				// A hidden border sets its byte in the mask, for example left and top hidden give
				// 0x00FF00FF; the mask is written only when at least one border is hidden.
				if (!borderLeftVisible || !borderRightVisible || !borderTopVisible || !borderBottomVisible)
				{
						int borders = 0;
						if (!borderLeftVisible)
								borders |= 0xFF;
						if (!borderRightVisible)
								borders |= 0xFF00;
						if (!borderTopVisible)
								borders |= 0xFF0000;
						if (!borderBottomVisible)
								borders |= 0xFF000000;
						sout.putInt32(19, borders);
				}

				storeTableCells(sout);

				if (!sameAsPrev())
						sout.putEmpty(5);
				sout.putInt32(6, paraNo);

				sout.flush();
				if (os.size() > 0)
				{
						out.putEmpty(5);
						out.putRaw(0xCA, os);
				}
		}

		/**
		 * Запись ячеек таблицы и их свойств.
		 *
		 * @param out поток
		 * @throws Throwable может быть вызвано из {@link CellData#store}
		 */
		public void storeTableCells(TaggedWriter out) throws Throwable
		{
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				TaggedWriter sout = new TaggedWriter(os);

				for (int i = 0; i < rowCount(); ++i)
						for (int j = 0; j < colCount(); ++j)
						{
								final CellData cell = cells(i, j);
								if (cell != null)
								{
										sout.putEmpty(1);
										sout.putInt32(3, i);  //строка
										sout.putInt32(4, j);  //столбец
										sout.putInt32(5, cell.bestWidth);
										sout.putInt32(6, cell.bestHeight);
										if (cell.rowSpan != 1)
												sout.putInt32(7, cell.rowSpan);
										if (cell.colSpan != 1)
												sout.putInt32(8, cell.colSpan);

										// Cell colours are written only when they differ from the
										// table colours, so the reader inherits the table values.
										if (cell.color != color)
												sout.putInt32(11, cell.color);
										if (cell.borderColor != cellBorderColor)
												sout.putInt32(12, cell.borderColor);

										// Unlike the table mask, a cell byte is set when that
										// border is visible.
										int borders = 0;
										if (cell.borderLeftVisible)
												borders |= 0xFF;
										if (cell.borderRightVisible)
												borders |= 0xFF00;
										if (cell.borderTopVisible)
												borders |= 0xFF0000;
										if (cell.borderBottomVisible)
												borders |= 0xFF000000;
										sout.putInt32(9, borders);

										cell.store(sout, 10);

										sout.putEmpty(2);
								}
						}
				sout.flush();

				out.putEmpty(4);
				out.putRaw(0xCA, os);
		}

		/**
		 * Возвращает основную ячейку, которая перекрывает указанную позицию (саму ячейку, если она не объединена
		 * с другой).
		 *
		 * @param row строка
		 * @param col колонка
		 * @return данные ячейки
		 */
		public MergeResult getMainCell(int row, int col)
		{
				MergeResult result = new MergeResult();
				result.r = row;
				result.c = col;
				if (cells(result.r, result.c) != null)
				{
						result.data = cells(result.r, result.c);
						return result;
				}
				else
				{
						// Walks up row by row; in each row it moves left to the nearest non-null
						// cell and accepts it if its spans cover the target. If no covering cell
						// exists the row index goes below 0 and rows.get throws.
						for (; ; )
						{
								TableRow tableRow = rows.get(result.r);
								while (tableRow.get(result.c) == null && result.c > 0)
										result.c--;

								if (tableRow.get(result.c) != null
												&& tableRow.get(result.c).colSpan > col - result.c
												&& tableRow.get(result.c).rowSpan > row - result.r)
								{
										result.data = tableRow.get(result.c);
										return result;
								}
								result.c = col;
								result.r--;
						}
				}
		}

		/**
		 * Подготовка к объединению ячеек.
		 *
		 * @param topRow     верхняя строка, которая должна быть объединена
		 * @param leftCol    левый столбец, который должен быть объединен
		 * @param outColSpan количество объединяемых столбцов
		 * @param outRowSpan количество объединяемых строк
		 * @return размеры области, ограниченные таблицей, и признак необходимости объединения
		 */
		private MergeResult startMergeCells(int topRow, int leftCol, int outColSpan, Integer outRowSpan)
		{
				MergeResult result = new MergeResult();
				result.r = outRowSpan;
				result.c = outColSpan;
				result.value = false;
				// Spans are clipped to the table edges; for example topRow 3, span 4 in a 5-row
				// table gives 2.
				if ((topRow + result.r) > rows.size())
						result.r = rows.size() - topRow;

				if ((leftCol + result.c) > rows.get(topRow).count())
						result.c = rows.get(topRow).count() - leftCol;
				// value stays false when the clipped area is at most one cell, so there is nothing
				// to merge.
				if (result.r < 2 && result.c < 2)
						return result;

				if (result.r < 1 || result.c < 1)
						throw new InformException(
										"Error in startMergeCells: rowSpan or colSpan less one.");
				CellData cd = cells(topRow, leftCol);
				// Merging is needed only if the top-left cell exists and does not already cover
				// the whole area.
				result.value =
								cd != null && (cd.rowSpan < result.r || cd.colSpan < result.c);

				return result;
		}

		/**
		 * Возвращаемое значение показывает на то, возможно ли объединение над ячейками.
		 *
		 * @param topRow  верхняя строка, которая будет объединена
		 * @param leftCol левая колонка, что будет объединена
		 * @param colSpan количество объединяемых столбцов
		 * @param rowSpan количество объединяемых строк
		 * @return может ли объединение быть выполнено или, нет
		 */
		private boolean canMergeCells(int topRow, int leftCol, int colSpan, int rowSpan)
		{
				Integer ics = colSpan;
				Integer irs = rowSpan;

				MergeResult mResult = startMergeCells(topRow, leftCol, ics, irs);
				if (!mResult.value)
						return false;
				colSpan = mResult.c;
				rowSpan = mResult.r;

				Boolean flag = false;

				mResult = getMainCell(topRow, leftCol);
				CellData mainCell = mResult.data;
				for (int r = topRow; r < topRow + rowSpan; ++r)
						for (int c = leftCol; c < leftCol + colSpan; ++c)
						{
								CellData cell = null;

								if (cells(r, c) != null)
								{
										cell = cells(r, c);
										mResult.r = r;
										mResult.c = c;
								}
								else
								{
										mResult = getMainCell(r, c);
										cell = mResult.data;
								}

								// Every cell in the area, including ones reached through their
								// covering cell, must lie fully inside it, or the merge would
								// split an existing merged cell.
								if (mResult.r < topRow 
												|| mResult.c < leftCol
												|| mResult.r + cell.rowSpan > topRow + rowSpan
												|| mResult.c + cell.colSpan > leftCol + colSpan)
										return false;
								// The result is true only if at least one distinct cell besides
								// the main one lies in the area.
								if (cell != mainCell)
										flag = true;
						}

				return flag;
		}

		/**
		 * Вычисляет желаемую ширину объединяемой области по желаемым ширинам ее ячеек.
		 *
		 * @param topRow  верхняя строка, которую следует объединить
		 * @param leftCol левый столбец, который следует объединить
		 * @param colSpan количество объединяемых столбцов
		 * @param rowSpan количество объединяемых строк
		 * @return желаемая ширина
		 */
		private int getBestWidth(int topRow, int leftCol, int colSpan, int rowSpan)
		{
				int result = 0;

				for (int r = topRow; r < topRow + rowSpan; ++r)
				{
						int bw = 0;

						for (int c = leftCol; c < leftCol + colSpan; ++c)
						{
								CellData cell = cells(r, c);
								if (cell == null)
										continue;

								// Per row, positive widths add up, but a negative width resets any
								// positive sum and negatives then add up. The table result keeps a
								// negative if any row has one, the most negative; otherwise the
								// largest positive.
								if (cell.bestWidth > 0)
								{
										if (bw >= 0)
												bw += cell.bestWidth;
								}
								else if (cell.bestWidth < 0)
								{
										if (bw > 0)
												bw = 0;

										bw += cell.bestWidth;
								}
						}

						if ((result >= 0 && (bw < 0 || bw > result))
										|| (result < 0 && bw < result))
								result = bw;
				}

				return result;
		}

		/**
		 * Слияние ячеек без проверок.
		 *
		 * @param row           верхняя строка, которую следует объединить
		 * @param col           левый столбец, который следует объединить
		 * @param colSpan       количество объединяемых столбцов
		 * @param rowSpan       количество объединяемых строк
		 * @param changeBestWidth пересчитать желаемую ширину основной ячейки
		 */
		private void doMergeCells(int row, int col, int colSpan, int rowSpan, boolean changeBestWidth)
		{
				CellData vampire = cells(row, col);

				if (changeBestWidth)
						vampire.bestWidth = getBestWidth(row, col, colSpan, rowSpan);

				for (int r = row; r < row + rowSpan; ++r)
						for (int c = col; c < col + colSpan; ++c)
						{
								CellData victim = cells(r, c);
								if (victim == null || victim == vampire)
										continue;

								// Content of absorbed cells is moved into the main cell before
								// their slots are set to null.
								if (victim.hasContent(false))
										vampire.moveFrom(victim);

								rows.get(r).releaseCell(c);
						}
				// Spans are set last so getBestWidth and the loop above see the cells before the
				// merge.
				vampire.colSpan = colSpan;
				vampire.rowSpan = rowSpan;
		}

		/**
		 * Слияние ячеек, если оно возможно.
		 *
		 * @param topRow          верхняя строка, которую следует объединить
		 * @param leftCol         левый столбец, который следует объединить
		 * @param colSpan         количество объединяемых столбцов
		 * @param rowSpan         количество объединяемых строк
		 * @param changeBestWidth пересчитать желаемую ширину основной ячейки
		 */
		public void mergeCells(int topRow, int leftCol, int colSpan, int rowSpan, boolean changeBestWidth)
		{
				Integer ics = colSpan;
				Integer irs = rowSpan;

				MergeResult mResult = startMergeCells(topRow, leftCol, ics, irs);
				if (!mResult.value)
						return;

				if (!canMergeCells(topRow, leftCol, colSpan, rowSpan))
						return;

				doMergeCells(topRow, leftCol, mResult.c, mResult.r, changeBestWidth);
		}
}
