package inform.agent.scripts;

import inform.agent.db.types.DataType;

public interface DatasetField
{
	DataType getDataType();

	boolean getIsNull();

	BinaryObject getAsBinary() throws Exception;

	/**
	 * Из доступной в данный момент записи достаёт значение поля или null
	 * если в данный момент нет доступной записи
	 */
	Object getAvailableValue() throws Exception;

	/**
	 * Если значение поля может быть представлено в JS-доступной форме то возвращает это значение,
	 * иначе возвращает null.
	 *
	 * @return Double, String или null
	 */
	Object getValue() throws Exception;

	/**
	 * Numeric and string accessors return plain values and declare no checked exceptions, unlike
	 * getValue and getAsBinary.
	 */
	double getAsNumber();

	String getAsString();
}
