/*
 * Groups a field id with a master datasource and a master field, and counts as default when every
 * storable property is at its default.
 */
package inform.agent.mtd.obj;

public class DPropertyFieldMatch extends DObject {

  public DPropertyFieldMatch( DProperty object ) { super(object, null, 32); }

  @Override
  public boolean isDefault() {
    for ( DProperty p : this.properties )
      if ( !p.isDefault() && p.isStorable() ) return false;
    return true;
  }
  
  protected DPropertyInt fieldId= new DPropertyInt(this, "relMapFieldID", 0x8002, 0);
  protected DPropertyDatasource masterDatasourceId= new DPropertyDatasource(this, "masterDatasourceId", 2);
  /**
   * Declared after masterDatasourceId, which must already exist when it is passed here as the
   * datasource-id source for captions.
   */
  protected DPropertyField masterFieldId= new DPropertyField(this, "masterFieldId", 0x8002, masterDatasourceId);
}
