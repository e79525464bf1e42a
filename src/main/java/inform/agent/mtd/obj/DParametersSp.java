/*
 * Holds a list of DParameterSp items, each with a name, a data type and a parameter type whose
 * values come from DSpExecComponent.paramTypes. Loading reads one item per call and appends it.
 * Storing writes each item under its own tag 1 through storeTaggedContentAsNonEmptyStream. Inside
 * an item, name, dataType and paramType use tags 2, 4 and 6 for both reading and writing.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DParametersSp extends DArray {

  public DParametersSp(DProperty parent) {
    super(parent, "spParameters", 2);
  }

  @Override
  public void loadTaggedContent(TaggedReader in) throws IOException {
    // Each call appends one item built from the whole remaining reader, so repeated calls add more
    // items.
    DParameterSp item = new DParameterSp(this);
    item.loadTaggedContent(in);
    properties.add(item);
  }

  @Override
  public void storeTaggedContent(TaggedWriter out) throws IOException {
    for (DProperty p : properties) {
      if (!(p instanceof DParameterSp)) {
        continue;
      }
      DParameterSp sp = (DParameterSp) p;
      // Each item becomes a separate tag 1 block; loading does not split on tag 1 and expects one
      // item per call.
      sp.storeTaggedContentAsNonEmptyStream(1, out);
    }
  }

  @Override
  public DProperty loadScriptArrayItem(Object obj) {
    DParameterSp item = new DParameterSp(this);
    item.loadScriptValue(obj);
    return item;
  }

  @Override
  protected void doAssign(DItem source) {
    if (checkAssignType(source, getClass())) {
      for (DProperty sourceProperty : ((DParametersSp) source).properties) {
        if (checkAssignType(sourceProperty, DParameterSp.class)) {
          DParameterSp sourceSp = (DParameterSp) sourceProperty;
          DParameterSp sp = new DParameterSp(this);
          sp.assign(sourceSp);
          properties.add(sp);
        }
      }
    }
  }

  @Override
  public DProperty getDefaultArrayItem() {
    return new DParameterSp(this);
  }

  public static class DParameterSp extends DObject {

    public DParameterSp(DProperty parent) {
      super(parent, null, 32);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
      // Reads every remaining tag; tags other than 2, 4 and 6 are passed over without being
      // stored.
      while (in.next()) {
        switch (in.getCurrentTag()) {
          case 2:
            name.loadTaggedContent(in);
            break;
          case 4:
            dataType.loadTaggedContent(in);
            break;
          case 6:
            paramType.loadTaggedContent(in);
            break;
        }
      }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
      name.storeTaggedContentAs(2, out);
      dataType.storeTaggedContentAs(4, out);
      paramType.storeTaggedContentAs(6, out);
    }

    protected final DPropertyString name = new DPropertyString(this, "name", 524290);
    /**
     * The data type choices come from the FORM_CONTROL_DATA_TYPES constants.
     */
    protected final DPropertyEnum dataType = new DPropertyEnum(this, "dataType", 32770, FORM_CONTROL_DATA_TYPES_NUM, FORM_CONTROL_DATA_TYPES);
    /**
     * The parameter type choices are shared with DSpExecComponent through its paramTypes list.
     */
    protected final DPropertyEnum paramType = new DPropertyEnum(this, "paramType", 32770, DSpExecComponent.paramTypes);
  }
}
