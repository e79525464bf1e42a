package inform.agent.mtd.obj.table;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.DataType;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyField;
import inform.agent.mtd.obj.DPropertyNodeRef;

import java.io.IOException;

/**
 * Directory reference of a field; written only when the field type is DIRECTORY.
 */
public class DTableFieldDirectory extends DObject
{
  // конструктор
  public DTableFieldDirectory( DProperty object, String name ) { super( object, name ); }

  /**
   * Checks the owning field's type, so changing that type alone hides or shows this block.
   */
  @Override
  public boolean isStorable() { return super.isStorable() && ( (DTableField)object ).type.getValue() == DataType.DIRECTORY.toInt(); }

  // перечень содержимого объекта
  // таблица-директория
  public final DPropertyNodeRef table = new DPropertyNodeRef( this, "table", 0 );
  // поле-директория
  public final DPropertyField field = new DPropertyField( this, "field", 0, table );
  // checkLinksWhenDeleting
  public final DPropertyBool checkLinksWhenDeleting = new DPropertyBool( this, "checkLinksWhenDeleting", 8194,  true );
  // ссылка на внешний ключ
  public final DTableFieldForeignKey foreignKey = new DTableFieldForeignKey( this, "foreignKey" );

  // вывод объекта
  @Override
  public void storeTaggedContent( TaggedWriter out ) throws IOException
  {
    // Returns without writing anything when the type is not DIRECTORY.
    if( !isStorable() )
      return;

    // таблица-директория
    if( !table.isDefault() ) {
      out.putEmpty( 16 );
      out.putDouble( 151, table.getValue() );
    }

    // checkLinksWhenDeleting
    checkLinksWhenDeleting.storeTaggedContentAs( 66, out );

    // поле-директория
    field.storeTaggedContentAs( 17, out );

    // ссылка на внешний ключ
    foreignKey.use.storeTaggedContentAs( 64, out );
    // rawName is written even when use is off; whether it appears depends on its own storable
    // state.
    foreignKey.rawName.storeTaggedContentAs( 80, out );
  }
}
