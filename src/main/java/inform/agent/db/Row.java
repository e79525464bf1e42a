package inform.agent.db;

import inform.adt.InformException;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleSet;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Одна запись в {@link inform.agent.db.DataRowset}
 */
public abstract class Row implements DoubleHash.Entry {
	/**
	 * Ids come from a process-wide counter starting at 1 and are shared across all rowsets; the
	 * int wraps after 2^31 - 1.
	 */
	public static double generateVirtualRecordId() {
		return recordIdGenerator.incrementAndGet();
	}

	/**
	 * Идентификатор записи
	 */
	public double getId() {
		return id;
	}

	/**
	 * Признак загруженности записи. Если вернулся <code>false</code>, все геттеры возвращают дефолтные значения
	 * 
	 * @return true, если запись загружена из БД
	 */
	public abstract boolean isRowLoaded();

	/**
	 * Получение числового значения поля
	 * 
	 * @param fieldIndex
	 * @throws InformException
	 */
	public abstract double getNumeric(int fieldIndex) throws InformException;

	/**
	 * Помечает запись на удаление
	 */
	public abstract void markDelete();

	/**
	 * Установка числового значения
	 * 
	 * @param fieldIndex индекс поля
	 * @param value новое значение
	 * @return Если true, то новое значение поля отличается от предыдущего
	 * @throws InformException
	 */
	public abstract boolean setNumeric(int fieldIndex, double value) throws InformException;

	public abstract long getBlobLength(int fieldIndex) throws InformException;

	/**
	 * Получить значение поля
	 * 
	 * @param field индекс поля
	 * @throws InformException
	 */
	public abstract Object getComplex(int field) throws InformException;

	/**
	 * Установка значения поля
	 * 
	 * @param fieldIndex индекс в таблице
	 * @param value новое значение
	 * @return Если true, то новое значение поля отличается от предыдущего
	 * @throws InformException
	 */
	public abstract boolean setComplex(int fieldIndex, Object value) throws InformException;
	
	/**
	 * The default ignores the accessor and field info; subclasses may override this to convert the
	 * string.
	 */
	public boolean setComplex(int index, String value, RowsetAccessor ra, FieldDescriptor fieldInfo) throws InformException {
		return setComplex(index, value);
	}

	/**
	 * Возвращает признак NULL для поля записи
	 * 
	 * @param fiindex
	 * @return true, если значение NULL
	 * @throws InformException
	 */
	public abstract boolean getNullFlag(int fiindex) throws InformException;

	/**
	 * Установка признака NULL для поля записи
	 * 
	 * @param fiindex
	 * @return Если true, то новое значение поля отличается от предыдущего
	 * @throws InformException
	 */
	public abstract boolean setNullFlag(int fiindex) throws InformException;

	/**
	 * Возвращает признак MODIFIED для поля записи
	 * 
	 * @param fiindex
	 * @return true, если поле модифицировано
	 * @throws InformException
	 */
	public abstract boolean getModFlag(int fiindex) throws InformException;

	public abstract TableDescriptor getTableDescriptor();

	/**
	 * запись удалена путем исключения из набора записей
	 */
	public abstract boolean isToBeDeleted();

	/**
	 * Записи, помеченые на удаление при сохранении
	 */
	public abstract boolean isMarkDelete();

	/** Проверка, новая ли это запись */
	public abstract boolean isNew();

	/**
	 * Есть ли изменения в записи (новая или модифицирована существующая запись)
	 */
	public abstract boolean isModified();

	/**
	 * Итератор по полям записи, значения которых изменились
	 */
	public abstract Iterator<FieldDescriptor> getChangedFieldsIterator();

	/**
	 * Совпадает ли набор изменённых полей с заданным
	 */
	public abstract boolean isChangedFieldsEquals(DoubleSet fields);

	/**
	 * Сохранение завершено успешно, сбрасываем признаки модифицированнности записи
	 */
	public abstract void saved();

	/**
	 * Переносит запись в другой набор записей
	 */
	public abstract void internalTransferTo(Rowset newRowset);

	public abstract void reuse(TableDescriptor table);

	protected double id;

	protected static final AtomicInteger recordIdGenerator = new AtomicInteger();

	@Override
	public double key() {
		return getId();
	}
}
