/*
 * Holds one sort entry: a datasource, a field bound to that datasource, and a sort direction,
 * loaded from tags 23, 22 and 27.
 */
package inform.agent.mtd.obj;

public class DDatasourceSortField extends DObject {
  
  public DDatasourceSortField(DProperty object)
  {
    super(object, null, 32);
  }

  /**
   * Declared before fieldId because fieldId's initialiser takes it, and field initialisers run in
   * textual order.
   */
  protected final DPropertyDatasource datasource = new DPropertyDatasource(this, "datasource");
  protected final DPropertyField fieldId = new DPropertyField(this, "field", 0, datasource); 
  protected final DPropertyEnum direction = new DPropertyEnum(this, "direction", 33280, SORT_DIRECTION_NAMES);
}
