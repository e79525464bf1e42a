/*
 * Keeps the list of table constraints, each a DTableConstraint tied to the owning DTable, and
 * moves it between script values, other instances and a tagged stream. A script object becomes a
 * new constraint filled by loadScriptValue, while an existing DTableConstraint is reused as is.
 * Assignment builds a fresh constraint for each constraint in the source. Storing writes only
 * DTableConstraint entries. Loading is stateful: tag 1 starts a new constraint, and tags 2 and 3
 * fill the caption and fields of the most recently started one.
 */
package inform.agent.mtd.obj.table;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;

import java.io.IOException;

import org.mozilla.javascript.ScriptableObject;

public class DTableConstraints extends DArray
{
  // теги потока ограничений
  private static final int A_TABCONSTR = 1;
  /**
   * Caption and field tags apply to the constraint opened by the last A_TABCONSTR tag, so their
   * order in the stream matters.
   */
  private static final int A_CONSTRCAP = 2;
  private static final int A_CONSTRFIELDS = 3;

  // конструктор по умолчанию
  public DTableConstraints( DProperty object ) { super( object, "constraints", 4 ); }

  // загрузка ограничения
  @Override
  public DProperty loadScriptArrayItem( Object scriptValue )
  {
    // An existing constraint object goes into the array directly, without a copy.
    if( scriptValue instanceof DTableConstraint )
      return (DTableConstraint)scriptValue;

    if( scriptValue instanceof ScriptableObject )
    {
      // создаем новый объект
      DTableConstraint createdItem = new DTableConstraint( this, (DTable)object  );
      createdItem.loadScriptValue( scriptValue );
      return createdItem;
    }

    // Values that are neither constraints nor script objects fall back to the generic array
    // handling.
    return super.loadScriptArrayItem( scriptValue );
  }

  @Override
  protected void doAssign( DItem source )
  {
    // When the source is not the same class, nothing is copied.
    if( !checkAssignType( source, getClass() ) )
      return;

    // Each source constraint is copied into a new item owned by this list, so the two lists share
    // no constraint objects; other entry types are skipped.
    for( DProperty sourceProperty : ( (DTableConstraints)source ).properties )
    {
      if( sourceProperty instanceof  DTableConstraint )
      {
        DTableConstraint sourceItem = (DTableConstraint)sourceProperty;
        DTableConstraint item = new DTableConstraint( this, (DTable)object );
        item.assign( sourceItem );
        properties.add( item );
      }
    }
  }

  // вывод объекта
  @Override
  public void storeTaggedContent( TaggedWriter out ) throws IOException
  {
    for( DProperty p : properties )
    {
      if( p instanceof DTableConstraint )
        p.storeTaggedContent( out );
    }
  }

  @Override
  public void loadTaggedContent( TaggedReader in ) throws IOException
  {
    DTableConstraint constraint = null;

    // A caption or field tag that arrives before any constraint tag finds constraint null and is
    // ignored; unknown tags are ignored too.
    while( in.next() )
    {
      switch( in.getCurrentTag() )
      {
        // само ограничение
        case A_TABCONSTR:
          // The constraint is created from its id and added at once, so later caption and field
          // tags fill an object that is already in the list.
          constraint = new DTableConstraint( this, (DTable)object );
          constraint.id.loadTaggedContent( in );
          add( constraint );
          break;

        // заголовок ограничения
        case A_CONSTRCAP:
          if( constraint != null )
            constraint.caption.loadTaggedContent( in );
          break;

        // поля ограничения
        case A_CONSTRFIELDS: // зачитываем поле
          if( constraint != null )
            constraint.fields.loadField( in );
          break;
      }
    }
  }
}
