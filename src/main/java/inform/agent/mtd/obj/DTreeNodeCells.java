/*
 * Ordered array of DTreeNodeCell items that creates, copies and serializes its cells. Loading
 * turns each tag-42 sub-stream into a new cell and keeps it only when it is not default. Storing
 * writes each cell back under tag 42 and skips elements of any other type.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DTreeNodeCells extends DArray {

  public DTreeNodeCells(DProperty object, String name) {
    super(object, name, 2);
  }

  @Override
  public DProperty loadScriptArrayItem(Object obj) {
    @SuppressWarnings("LocalVariableHidesMemberVariable")
    DTreeNodeCell item = new DTreeNodeCell(this);
    item.loadScriptValue(obj);
    return item;
  }

  @Override
  protected void doAssign(DItem source) {
    if (checkAssignType(source, getClass())) {
      for (DProperty sourceProperty : ((DTreeNodeCells) source).properties) {
        if (checkAssignType(sourceProperty, DTreeNodeCell.class)) {
          DTreeNodeCell sourceCell = (DTreeNodeCell) sourceProperty;
          DTreeNodeCell cell = new DTreeNodeCell(this);
          cell.assign(sourceCell);
          properties.add(cell);
        }
      }
    }
  }

  @Override
  public DProperty getDefaultArrayItem() {
    return new DTreeNodeCell(this);
  }

  @Override
  public void loadTaggedContent(TaggedReader in) throws IOException {
    while (in.next()) {
      switch (in.getCurrentTag()) {
        case 42:
          DTreeNodeCell treeNodeCell = new DTreeNodeCell(this);
          treeNodeCell.loadTaggedContent(in.getSubStreamReader());
          // Cells that load as default are discarded, so a block that sets nothing storable adds
          // no item.
          if (!treeNodeCell.isDefault())
            properties.add(treeNodeCell);
          break;
      }
    }
  }

  @Override
  public void storeTaggedContent(TaggedWriter out) throws IOException {
    for (DProperty p : properties) {
      if (!(p instanceof DTreeNodeCell)) continue;
      DTreeNodeCell treeNodeCell = (DTreeNodeCell) p;
      treeNodeCell.storeTaggedContentAsNonEmptyStream(42, out);
    }
  }
}
