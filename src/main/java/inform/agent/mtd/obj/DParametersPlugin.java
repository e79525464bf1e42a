/*
 * Holds a list of plugin parameters, each of which is a single node reference stored as a double
 * under tag 1. Loading creates one DParameterPlugin for each tag 1 and ignores all other tags.
 * Storing writes every plugin into one shared buffer and emits that buffer as a single raw tag
 * 121, or emits nothing when the buffer is empty.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DParametersPlugin extends DArray {

  public DParametersPlugin(DProperty parent) {
    super(parent, "pluginParameters", 2);
  }

  @Override
  public void loadTaggedContent(TaggedReader in) throws IOException {
    while (in.next()) {
      switch (in.getCurrentTag()) {
        case 1:
          DParameterPlugin item = new DParameterPlugin(this);
          // The plugin reads its node value from the same reader, using getDouble with tag 1.
          item.loadTaggedContent(in);
          properties.add(item);
          break;
      }
    }
  }

  @Override
  public void storeTaggedContent(TaggedWriter out) throws IOException {
    // All plugins share one buffer and one sub-writer, so the output is a single tag 121 block for
    // the whole list rather than one block per plugin.
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    TaggedWriter subOut = new TaggedWriter(data);
    for (DProperty p : properties) {
      if (!(p instanceof DParameterPlugin)) {
        continue;
      }
      DParameterPlugin plugin = (DParameterPlugin) p;
      plugin.storeTaggedContent(subOut);
    }
    subOut.flush();
    // If no plugin wrote anything, for example when the list is empty, no tag 121 is written.
    if (data.size() != 0) {
      out.putRaw(121, data);
    }
  }

  @Override
  public DProperty loadScriptArrayItem(Object obj) {
    DParameterPlugin item = new DParameterPlugin(this);
    item.loadScriptValue(obj);
    return item;
  }

  @Override
  protected void doAssign(DItem source) {
    if (checkAssignType(source, getClass())) {
      for (DProperty sourceProperty : ((DParametersPlugin) source).properties) {
        if (checkAssignType(sourceProperty, DParameterPlugin.class)) {
          DParameterPlugin sourcePlugin = (DParameterPlugin) sourceProperty;
          DParameterPlugin plugin = new DParameterPlugin(this);
          plugin.assign(sourcePlugin);
          properties.add(plugin);
        }
      }
    }
  }

  @Override
  public DProperty getDefaultArrayItem() {
    return new DParameterPlugin(this);
  }

  public static class DParameterPlugin extends DObject {

    public DParameterPlugin(DProperty parent) {
      super(parent, null, 32);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
      node.value = in.getDouble(1);
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
      out.putDouble(1, node.value);
    }

    /**
     * The node reference is kept as a double; load reads it with getDouble(1) and store writes it
     * with putDouble(1).
     */
    protected final DPropertyNodeRef node = new DPropertyNodeRef(this, "nodeID", 2);
  }
}
