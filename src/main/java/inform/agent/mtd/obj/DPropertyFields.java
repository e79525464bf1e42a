/*
 * An array of DPropertyDatamodelField items that builds a new item for each script value, or for
 * each matching item of an assigned source.
 */
package inform.agent.mtd.obj;

/**
 * Datasource fields whose values the datasource redefines. The datasource reads and writes the
 * items in its own tags.
 */
public class DPropertyFields extends DArray {

  public DPropertyFields ( DProperty object, String name ) {
    super(object, name, 2); }

  @Override
  public DProperty loadScriptArrayItem( Object obj ) {
    // The item is created with this array as its owner before the script value is loaded into it.
    DPropertyDatamodelField item= new DPropertyDatamodelField(this);
    item.loadScriptValue(obj);
    return item;
  }

  @Override
  protected void doAssign( DItem source ) {
    // Source items of any other class are skipped, and copies are added to the existing list.
    if ( checkAssignType(source, getClass()) )
      for ( DProperty sourceProperty : ((DPropertyFields) source).properties )
        if ( checkAssignType(sourceProperty, DPropertyDatamodelField.class) ) {
          DPropertyDatamodelField item= new DPropertyDatamodelField(this);
          item.assign(sourceProperty);
          properties.add(item);
        }
  }

  @Override
  public DProperty getDefaultArrayItem() {
    return new DPropertyDatamodelField(this);
  }
}
