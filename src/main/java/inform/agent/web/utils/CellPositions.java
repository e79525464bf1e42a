package inform.agent.web.utils;

import inform.adt.LittleEndian;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleList;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Упорядоченный набор позиций с заданной точностью {@link #precision}
 * <br>При записи в поток сохраняются разности соседних позиций (ширины)
 */
public class CellPositions {
	/**
	 * Добавляет позицию в упорядоченный набор, если равной ей (с учётом точности) ещё нет
	 * @param p to add
	 */
	public void setPosition(double p) {
		// Linear insertion keeps the list ascending. A value within precision of an existing one
		// is dropped, so the first one inserted wins. With precision 1 and 10 present, 10.8 is
		// ignored but 11.5 is added.
		int index = 0;
		for (Cursor.Double c: values) {
			if (sameValue(c.value, p))
				return;
			if (p < c.value) {
				values.add(index, p);
				return;
			}
			index++;
		}
		values.add(p);
	}

	/**
	 * Ищет позицию с указанной точностью, возвращая её сквозной номер.
	 * @param p to find
	 * @return позиция или <code>-1</code>, если ничего не найдено
	 */
	public int findPosition(double p) {
		int result = 0;
		for (Cursor.Double val: values()) {
			if (sameValue(val.value, p))
				return result;
			result++;
		}
		return -1;
	}

	/**
	 * Возвращает массив позиций
	 * @return positions
	 */
	public double[] getPositions() {
		int N = 0;
		for (Cursor.Double val: values())
			N++;
		double[] result = new double[N];
		int i = 0;
		for (Cursor.Double val: values())
			result[i++] = val.value;
		return result;
	}

	/**
	 * Точность сравнения позиций
	 * @return position precision
	 */
	public double getPrecision() { return precision; }
	/**
	 * @see #getPrecision()
	 * @param precision to set in range [0.1; ∞]
	 */
	public void setPrecision(double precision) {
		// Values below 0.1 are clamped. Positions already stored are not re-merged under the new
		// precision.
		if (precision < MIN_PRECISION)
			precision = MIN_PRECISION;
		this.precision = precision;
	}

	/**
	 * Возвращает все значения - абсолютные позиции, без суммирования
	 * @return values
	 */
	public Iterable<? extends Cursor.Double> values() { return values; }

	public void storeAs(int tag, TaggedWriter writer) throws IOException {
		// An empty set writes nothing under tag.
		if (values.empty())
			return;

		// Each width is measured from the previous position, and the first from 0. Positions 10,
		// 25, 40 are stored as 10, 15, 15.
		double[] widths = new double[values.size()];
		double position = 0;
		int index = 0;
		for (Cursor.Double c: values) {
			double nextPosition = c.value;
			widths[index++] = nextPosition - position;
			position = nextPosition;
		}

		writer.putRaw(tag, LittleEndian.doubleArrayToBinary(widths));
	}

	private boolean sameValue(double v1, double v2) {
		// The bound is inclusive: a difference equal to precision still counts as the same
		// position.
		if (v1 > v2)
			return v1 - v2 <= precision;
		return v2 - v1 <= precision;
	}

	private double precision = 1;
	private final DoubleList values = new DoubleList(1);

	private static final double MIN_PRECISION = 0.1;
}
