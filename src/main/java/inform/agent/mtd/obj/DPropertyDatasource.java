/*
 * Integer property that refers to a datasource by id and turns that id into a caption for readable
 * scripts: null for 0, "parameters" for -1, otherwise a caption built from the matching datasource
 * in the component container.
 */
package inform.agent.mtd.obj;

import inform.adt.Strings;
import inform.agent.mtd.MtdEngine;

public class DPropertyDatasource extends DPropertyInt {

  protected Class componentClass= null;

  public DPropertyDatasource ( DProperty object, String name ) {
    this(object, name, 0x8002); }

  public DPropertyDatasource ( DProperty object, String name, int propOptions ) {
    // 0x8002 is OR'd in, so these bits are set whatever options the caller passes.
    super(object, name, 0x8002 | propOptions); }

  @Override
  protected String getComment() {
    if ( value == 0 ) return null;
    if ( value == -1 ) return "parameters";

    DComponentContainer componentContainer= getComponentContainer();
    DDatasource datasource= (componentContainer != null)? componentContainer.findDatasource(value) : null;
    if ( datasource != null ) {
      String caption = datasource.description.value;
      // Without a description the node name is used, taken from searchNode, or from tableNode when
      // searchNode is 0.
      if ( Strings.isVoid(caption) )
        caption = MtdEngine.tryGetNodeName(datasource.searchNode.value == 0? datasource.tableNode.value :
                                                                             datasource.searchNode.value);
      // Example: caption "Orders" with script name "ord" gives "Orders [ord]", and an empty
      // caption gives " [ord]". With neither, or with no datasource found, "???" is returned.
      if ( !Strings.isVoid(datasource.scriptName.value) )
        return ((Strings.isVoid(caption)? "" : caption)+" ["+datasource.scriptName.value+ ']');
      else if ( !Strings.isVoid(caption) ) return caption;
    }
    return "???";
  }
}
