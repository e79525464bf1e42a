/*
 * Holds whether a directory field uses a foreign key and the raw name of that key.
 */
package inform.agent.mtd.obj.table;

import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyString;

public class DTableFieldForeignKey extends DObject
{
  // конструктор
  public DTableFieldForeignKey( DProperty object, String name ) { super( object, name, 2 ); }

  /**
   * Only use is checked, so an object whose use is at its default counts as default even when
   * rawName is set.
   */
  @Override
  public boolean isDefault() { return use.isDefault(); }

  // перечень содержимого объекта
  // use
  public final DPropertyBool use = new DPropertyBool( this, "use", 4098 );
  // rawName
  public final DPropertyString rawName = new DPropertyString( this, "rawName", 2097154 );
}
