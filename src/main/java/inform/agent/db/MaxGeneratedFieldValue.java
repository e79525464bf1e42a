package inform.agent.db;

import inform.adt.collections.DoubleHash;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Вспомогательный класс для учета максимальных значений генерируемых
 * полей в разрезе таблиц.
 */
public class MaxGeneratedFieldValue {

  public static class Value {

    private final int fieldId;
    private double value;

    public Value(int fieldId, double value) {
      this.fieldId = fieldId;
      this.value = value;
    }

    public double getValue() {
      return value;
    }

    /**
     * Для того же поля увеличивает накопленное значение и передает его
     * переданному значению, либо принимает большее переданное значение.
     */
    boolean adjust( Value value) {
      // Values match only by field id; each field of a table keeps at most one accumulated entry
      // in the list.
      if( this.fieldId==value.fieldId ) {
        // When the stored maximum is not below the offered value, it is bumped by one and written
        // back into the caller's object, so the caller receives a value above every earlier one
        // for that field.
        if( this.value >= value.value ) {
          this.value++;
          value.value = this.value;
        }
        else
          this.value = value.value;
        return true;
      } else {
        return false;
      }
    }

  }

  private static synchronized ArrayList<Value> getTableValues( double tableId ) {
    Values tableValues = values.get(tableId);
    if( tableValues==null ) {
      values.add( tableValues = new Values(tableId) );
    }
    return tableValues;
  }

  /**
   * Регулируем значение генерируемого поля, приводим его к необходимому значению.
   * @param tableId дескриптор таблицы
   * @param value значение
   */
  public static void adjust( double tableId, Value value ) {
    // Lookup and creation of the per-table list happen under the class lock, so two threads never
    // create two lists for one table.
    ArrayList<Value> tableValues = getTableValues(tableId);
    if( tableValues!=null ) {
      // The per-table list is its own lock, so adjusting different tables does not serialize.
      synchronized (tableValues) {
        for (Value prev : tableValues) {
          if( prev.adjust(value) )
            return;
        }
        // First value seen for this field is stored as is and becomes the shared maximum; later
        // callers may change it through adjust.
        tableValues.add( value );
      }
    }
  }

  /**
   * A list of per-field values that is also a hash entry keyed by the table descriptor.
   */
  private static class Values extends ArrayList<Value> implements DoubleHash.Entry {

    final double key;

    Values(double key) {
      this.key = key;
    }

    @Override
    public double key() {
      return key;
    }
  }

  private static final DoubleHash<Values> values = new DoubleHash<Values>();

}
