/*
 * Abstract lookup used while a form is rendered: it finds the data type and display format of a
 * field named by a datasource id and a field path. Subclasses supply components, controls, form
 * parameters and constants. The two concrete methods treat id -1 as a form parameter and any other
 * id as a datasource component, then as a control. The task and hasFormScript state are read by
 * controls during generation.
 */
package inform.agent.web.forms;

import inform.agent.db.FieldDescriptor;
import inform.agent.db.types.DataType;
import inform.agent.scripts.Constants;
import inform.agent.scripts.Parameter;
import inform.agent.scripts.ParametersList;
import inform.agent.web.forms.components.WebComponent;
import inform.agent.web.forms.components.WebDatasource;

import java.io.IOException;

public abstract class Resolver {

  public final WebForm.Task arg;
  
  public boolean hasFormScript = false;
  
  Resolver(WebForm.Task arg) {
    this.arg = arg;
  }
  public abstract WebComponent resolveComponent(int dsid);
  public abstract WebControl resolveControl(int dsid);
  public abstract ParametersList parameters();
  public abstract Constants constants();
  
  /**
   * With dsid -1, fpath must hold at least one element, because fpath[0] picks the parameter. An
   * unknown parameter gives DataType.NONE. Any component found for dsid must be a WebDatasource
   * for the cast; with no component, the control with that id answers.
   */
  public DataType resolveDataType(int dsid, int... fpath) throws IOException {
    if( dsid == -1 ) {
      ParametersList pp = parameters();
      Parameter p = pp.get(fpath[0]);
      return p != null ? p.getDataType() : DataType.NONE;
    }
    WebComponent wcm = resolveComponent(dsid);
    if( wcm != null ) return ((WebDatasource)wcm).resolveDataType(fpath);
    return resolveControl(dsid).resolveDataType(fpath);
  }
  /**
   * Returns 0 when there is no such parameter, no component or no field descriptor; controls are
   * not consulted here, unlike resolveDataType.
   */
  public int resolveFormatId(int dsid, int... fpath) throws IOException {
    if( dsid == -1 ) {
      Parameter p = parameters().get(fpath[0]);
      return p != null ? p.getFormatId() : 0;
    }
    WebComponent wcm = resolveComponent(dsid);
    if( wcm != null ) {
      FieldDescriptor fd = ((WebDatasource)wcm).resolveFieldDescriptor(fpath);
      if( fd != null ) return fd.getFormat();
    }
    return 0;
  }
}
