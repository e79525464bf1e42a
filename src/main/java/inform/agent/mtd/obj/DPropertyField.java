/*
 * Integer property holding a field id, which getComment turns into a readable caption. Each
 * constructor keeps one context and sets the others to null: a table node id, a datasource or
 * datamodel node, a datasource-id property, or a table structure. The context either yields a
 * caption directly or yields a table id, whose field is then looked up through TableDescriptor.
 */
package inform.agent.mtd.obj;

import inform.adt.Strings;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.mtd.obj.table.DTable;
import inform.agent.mtd.obj.table.DTableField;

public class DPropertyField extends DPropertyInt {
  
  protected final DDatamodelNode datasource;
  protected final DPropertyInt uid;
  protected final DPropertyDouble tableNodeId;
  protected final DTable tableStruct;

  public DPropertyField ( DProperty object, String name, int tagOption, DDatamodelNode datasource ) {
    // 0x8000 is always OR'd into the caller's options.
    super(object, name, 0x8000 | tagOption);
    this.datasource= datasource;
    this.uid= null;
    this.tableNodeId= null;
    this.tableStruct= null;
  }

  public DPropertyField ( DProperty object, String name, int tagOption, DPropertyInt uid ) {
    super(object, name, 0x8000 | tagOption);
    this.datasource= null;
    this.uid= uid;
    this.tableNodeId= null;
    this.tableStruct= null;
  }

  public DPropertyField ( DProperty object, String name, int tagOption, DPropertyDouble tableNodeId ) {
    super(object, name, 0x8000 | tagOption);
    this.datasource= null;
    this.uid= null;
    this.tableNodeId= tableNodeId;
    this.tableStruct= null;
  }

  public DPropertyField ( DProperty object, String name, int tagOption, DTable tableStruct ) {
    super(object, name, 0x8000 | tagOption);
    this.datasource= null;
    this.uid= null;
    this.tableNodeId= null;
    this.tableStruct= tableStruct;
  }

  @Override
  protected String getComment() {
    if ( value == 0 ) return null;
    // tableId stays 0 unless a branch finds a table; with 0 the lookup below is skipped and "???"
    // is returned.
    double tableId= 0;
    if ( tableNodeId != null ) tableId= tableNodeId.value;
    else if ( datasource instanceof DDatasource ) {
      tableId= ((DDatasource) datasource).tableNode.value;
    }
    else if ( datasource instanceof DDatamodel ){
      DDatamodel datamodel= (DDatamodel) datasource;
      // A datamodel context looks the id up among its parameters. Example: caption "Amount" and
      // script name "amt" give "Amount [amt]", a missing caption gives "[amt]", and both missing
      // give null. When no parameter matches, the method falls through to "???".
      for ( DProperty p: datamodel.parameters.properties ) {
        if ( p instanceof DParameter ) {
          DParameter parameter= (DParameter) p;
          if ( parameter.id.value == value ) {
            String caption= parameter.caption.value;
            String scriptMame= parameter.scriptName.value;
            return Strings.isVoid(caption)?
              (Strings.isVoid(scriptMame)? null : '['+scriptMame+']') :
              (Strings.isVoid(scriptMame) ?
                caption : 
                caption+" ["+scriptMame+']');
          }
        }
      }
    }
    else if ( uid != null && uid.value != 0 ) {
      DComponentContainer componentContainer= getComponentContainer();
      if ( componentContainer != null ) {
        // A uid of -1 means the value is a parameter id; any other non-zero uid is a datasource
        // id, whose tableNode gives the table.
        if ( uid.value == -1 ) {
          DParameter parameter= componentContainer.findParameter(value);
          if ( parameter != null ) {
            String name= parameter.scriptName.value;
            return Strings.isVoid(name)? parameter.caption.value :
              parameter.caption.value+" ["+name+']';
          }
        }
        else {
          DDatasource datasource= componentContainer.findDatasource(uid.value);
          if ( datasource != null ) tableId= datasource.tableNode.value;
        }
      }
    }
    else if ( tableStruct != null ) {
      // A table structure answers on its own: when no field matches, the result is null, not
      // "???".
      for ( DProperty p : tableStruct.fields.properties ) {
        if ( p instanceof DTableField ) {
          DTableField field= (DTableField) p;
          if ( field.id.value == value ) {
            String n= field.scriptName.value;
            return Strings.isVoid(n)? field.caption.value : field.caption.value+" ["+n+']';
          }
        }
      }
      return null;
    }
    if ( tableId != 0 ) {
      // The field's identifier is shown in brackets after its caption, or the caption is shown
      // alone when it has none.
      TableDescriptor table= TableDescriptor.getIfExists(tableId);
      if ( table != null ) {
        FieldDescriptor field= table.getFieldDescriptor(value);
        if ( field != null ) {
          String n= field.getIdent();
          return Strings.isVoid(n)? field.getCaption() : field.getCaption()+" ["+n+']';
        }
      }
    }
    return "???";
  }
}
