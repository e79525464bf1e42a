/*
 * Describes one lookup of a table field: the lookup field, a path of table and field steps leading
 * to the lookup table, and a numeric key. Tagged output writes the field as tag 1, then each path
 * step as an empty tag 2 separator followed by its table (151) and field (3), and finally the key
 * as tag 4. For example, a two-step path produces 1, 2, 151, 3, 2, 151, 3, 4.
 */
package inform.agent.mtd.obj.table;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DFieldPath;
import inform.agent.mtd.obj.DFieldPathItem;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyDouble;
import inform.agent.mtd.obj.DPropertyField;

import java.io.IOException;

public class DTableFieldLookup extends DObjectWithTable
{
  // конструктор
  public DTableFieldLookup( DProperty owner, DTable table ) { super( owner, null, 32, table ); }

  // вывод объекта
  @Override
  public void storeTaggedContent( TaggedWriter out ) throws IOException
  {
    // A lookup that is not storable writes nothing, not even the separator tags of its path.
    if( !isStorable() )
      return;

    // поле-лукап
    field.storeTaggedContentAs( 1, out );

    // путь до таблицы-лукапа
    for( DProperty p : path.getProperties() )
    {
      // Only DFieldPathItem entries become path steps; any other property in the path is skipped.
      if( p instanceof DFieldPathItem )
      {
        // Each step opens with its own separator, so table and field tags are grouped per step.
        DFieldPathItem item = (DFieldPathItem)p;

        // пишем разделитель
        out.putEmpty( 2 );

        // таблица
        item.table.storeTaggedContentAs( 151, out );

        // поле
        item.field.storeTaggedContentAs( 3, out );
      }
    }

    // key
    key.storeTaggedContentAs( 4, out );
  }

  // перечень содержимого объекта
  // key
  public final DPropertyDouble key = new DPropertyDouble( this, "key", 0 );
  // поле-лукап
  public final DPropertyField field = new DPropertyField( this, "field", 0, table  );
  // путь до таблицы-лукапа
  public final DFieldPath path = new DFieldPath( this, "path",  2 );
}
