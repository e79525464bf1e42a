/*
 * Holds the numeric limits of a table field (minValue, maxValue, notZero) and writes them only
 * when the owning field's data type permits constraints. getType maps a data type to the value
 * type used by the limits and returns null for types that have none; isStorable relies on that
 * null. For example, a STRING field never writes tags 35, 36 or 74. The owner must be a
 * DTableField, because isStorable casts it.
 */
package inform.agent.mtd.obj.table;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.DataType;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyValue;

import java.io.IOException;

public class DTableFieldConstraints extends DObject
{
  // конструктор
  public DTableFieldConstraints( DProperty object, String name ) { super( object, name, 8 ); }
  /**
   * Both conditions must hold: the flag that DTableField sets when constraints come from script,
   * and a data type that getType maps to a value type.
   */
  @Override
  public boolean isStorable() { return super.isStorable() && getType( DataType.getDataTypeById( ( (DTableField)object ).type.getValue() ) ) != null; }

  /**
   * INTEGER maps to Integer, DATE_TIME to Date, and FLOAT and INTERVAL to Double; any other type
   * yields null, which means no constraints.
   */
  public static DPropertyValue.Type getType( DataType type )
  {
    switch( type )
    {
      case INTEGER:
        return DPropertyValue.Type.Integer;

      case DATE_TIME:
        return DPropertyValue.Type.Date;

      case FLOAT:
      case INTERVAL:
        return DPropertyValue.Type.Double;

      default:
        return null;
    }
  }

  // перечень содержимого объекта
  // minValue
  public final DPropertyValue minValue = new DPropertyValue( this, "minValue", 2, DPropertyValue.Type.Double );
  // maxValue
  public final DPropertyValue maxValue = new DPropertyValue( this, "maxValue", 2, DPropertyValue.Type.Double );
  // notZero
  public final DPropertyBool notZero = new DPropertyBool( this, "notZero", 512 );

  // вывод объекта
  @Override
  public void storeTaggedContent( TaggedWriter out ) throws IOException
  {
    // не выводим, если тип поля не допускает ограничений
    if( !isStorable() )
      return;

    // maxValue
    maxValue.storeTaggedContentAs( 35, out );

    // minValue
    minValue.storeTaggedContentAs( 36, out );

    // notZero
    notZero.storeTaggedContentAs( 74, out );
  }
}
