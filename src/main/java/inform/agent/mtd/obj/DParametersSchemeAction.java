/*
 * Holds scheme action parameters, each with name, hint, caption, datasource, binding node,
 * automatic mode, id and action fields. One loadTaggedContent call reads exactly one item from the
 * reader and appends it, so loading several items takes one call per item. Storing gives each item
 * its own buffer and emits it as a separate raw tag 60. Each item maps its fields to tags 61 to 68
 * in both directions.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DParametersSchemeAction extends DArray {

  public DParametersSchemeAction(DProperty parent) {
    super(parent, "schemeActionParameters", 2);
  }

  @Override
  public void loadTaggedContent(TaggedReader in) throws IOException {
    // Every call appends a new item; calling it again on the same array adds items rather than
    // replacing the existing ones.
    DParameterSchemeAction item = new DParameterSchemeAction(this);
    item.loadTaggedContent(in);
    properties.add(item);
  }

  @Override
  public void storeTaggedContent(TaggedWriter out) throws IOException {
    for (DProperty p : properties) {
      if (!(p instanceof DParameterSchemeAction)) {
        continue;
      }
      // A fresh buffer is used for each item, so each tag 60 block holds exactly one action; the
      // plugin array instead packs all of its items into one block.
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      TaggedWriter subOut = new TaggedWriter(data);
      DParameterSchemeAction schemeAction = (DParameterSchemeAction) p;
      schemeAction.storeTaggedContent(subOut);
      subOut.flush();
      // An item that writes nothing produces no empty tag 60.
      if (data.size() != 0) {
        out.putRaw(60, data);
      }
    }
  }

  @Override
  public DProperty loadScriptArrayItem(Object obj) {
    DParameterSchemeAction item = new DParameterSchemeAction(this);
    item.loadScriptValue(obj);
    return item;
  }

  @Override
  protected void doAssign(DItem source) {
    if (checkAssignType(source, getClass())) {
      for (DProperty sourceProperty : ((DParametersSchemeAction) source).properties) {
        if (checkAssignType(sourceProperty, DParameterSchemeAction.class)) {
          DParameterSchemeAction sourceSa = (DParameterSchemeAction) sourceProperty;
          DParameterSchemeAction sa = new DParameterSchemeAction(this);
          sa.assign(sourceSa);
          properties.add(sa);
        }
      }
    }
  }

  @Override
  public DProperty getDefaultArrayItem() {
    return new DParameterSchemeAction(this);
  }

  public static class DParameterSchemeAction extends DObject {

    public DParameterSchemeAction(DProperty parent) {
      super(parent, null, 32);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
      int tag;
      // Reading stops when getNextTag returns 0. Tags outside 61 to 68 match no case and have no
      // effect on the item.
      while ((tag = in.getNextTag()) !=0) {
        switch (tag) {
          case 61:
            name.loadTaggedContent(in);
            break;
          case 62:
            datasource.loadTaggedContent(in);
            break;
          case 63:
            binding.loadTaggedContent(in);
            break;
          case 64:
            automaticMode.loadTaggedContent(in);
            break;
          case 65:
            id.loadTaggedContent(in);
            break;
          case 66:
            action.loadTaggedContent(in);
            break;
          case 67:
            hint.loadTaggedContent(in);
            break;
          case 68:
            caption.loadTaggedContent(in);
            break;
        }
      }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
      // The write order (61, 67, 68, 62 and on) differs from the numeric order, but loading
      // switches on the tag, so a stored item reloads the same way.
      name.storeTaggedContentAs(61, out);
      hint.storeTaggedContentAs(67, out);
      caption.storeTaggedContentAs(68, out);
      datasource.storeTaggedContentAs(62, out);
      binding.storeTaggedContentAs(63, out);
      automaticMode.storeTaggedContentAs(64, out);
      id.storeTaggedContentAs(65, out);
      action.storeTaggedContentAs(66, out);
    }

    protected final DPropertyRaw action = new DPropertyRaw(this, "actionID");
    protected final DPropertyString name = new DPropertyString(this, "name", 2097154);
    protected final DPropertyString hint = new DPropertyString(this, "hint", 2097154);
    protected final DPropertyString caption = new DPropertyString(this, "caption", 2097154);
    protected final DPropertyInt datasource = new DPropertyInt(this, "datasourceID", 32770);
    protected final DPropertyDouble binding = new DPropertyDouble(this, "bindingNodeID", 2);
    protected final DPropertyBool automaticMode = new DPropertyBool(this, "automaticMode", 32770);
    protected final DPropertyInt id = new DPropertyInt(this, "id", 32770);
  }
}
