/*
 * Ordered array of DTreeNode items, built the same way as DTreeNodeCells: script values and
 * assignment create nodes owned by this array, and each node is loaded from and stored to its own
 * sub-stream under tag 43.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DTreeNodes extends DArray {

  public DTreeNodes(DProperty object, String name) {
    super(object, name, 2);
  }

  @Override
  public DProperty loadScriptArrayItem(Object obj) {
    @SuppressWarnings("LocalVariableHidesMemberVariable")
    DTreeNode item = new DTreeNode(this);
    item.loadScriptValue(obj);
    return item;
  }

  @Override
  protected void doAssign(DItem source) {
    if (checkAssignType(source, getClass())) {
      for (DProperty sourceProperty : ((DTreeNodes) source).properties) {
        if (checkAssignType(sourceProperty, DTreeNode.class)) {
          DTreeNode sourceNode = (DTreeNode) sourceProperty;
          DTreeNode treeNode = new DTreeNode(this);
          treeNode.assign(sourceNode);
          properties.add(treeNode);
        }
      }
    }
  }

  @Override
  public DProperty getDefaultArrayItem() {
    return new DTreeNode(this);
  }

  @Override
  public void loadTaggedContent(TaggedReader in) throws IOException {
    while (in.next()) {
      switch (in.getCurrentTag()) {
        case 43:
          DTreeNode treeNode = new DTreeNode(this);
          treeNode.loadTaggedContent(in.getSubStreamReader());
          // Unlike DTreeNodeCells, every loaded node is kept, even one whose block set nothing.
          properties.add(treeNode);
          break;
      }
    }
  }

  @Override
  public void storeTaggedContent(TaggedWriter out) throws IOException {
    // Only DTreeNode elements are written, each as its own sub-stream under tag 43.
    for (DProperty p : properties) {
      if (!(p instanceof DTreeNode)) continue;
      DTreeNode treeNode = (DTreeNode) p;
      treeNode.storeTaggedContentAsNonEmptyStream(43, out);
    }
  }
}
