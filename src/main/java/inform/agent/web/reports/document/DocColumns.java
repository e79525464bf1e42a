/*
 * DocColumns keeps a table's columns as an ordered list plus a map from each ReportColumn control
 * to its column. add, insert and remove keep the list, the map and each column's back-reference to
 * the list in step. Column indexes are cached in each column and renumbered by update when indexOf
 * or DocColumn.getIndex asks for them.
 */
package inform.agent.web.reports.document;

import inform.agent.web.reports.controls.ReportColumn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class DocColumns
{
  public DocColumn get(int index) {
    return this.columns.get(index);
  }
  
  public DocColumn get(ReportColumn control) {
    // Returns null for a control that has no column in this list.
    return this.controls.get(control);
  }
  
  public int indexOf(DocColumn column) {
    // Returns -1 for a column that belongs to another list or to none.
    if ((column == null) || (column.columns != this)) return -1;
    update();
    return column.columnIndex;
  }
  
  public int indexOf(ReportColumn control) {
    if (control == null) return -1;
    return indexOf(this.controls.get(control));
  }
  
  public void add(DocColumn column) {
    column.columns = this;
    this.changeNo += 1;
    this.columns.add(column);
    if (column.control != null)
      this.controls.put(column.control, column);
  }
  
  public void insert(int index, DocColumn column) {
    // A column may belong to only one list.
    assert (column.columns == null);
    column.columns = this;
    this.changeNo += 1;
    this.columns.add(index, column);
    if (column.control != null)
      this.controls.put(column.control, column);
  }
  
  public boolean remove(int index) {
    if ((index < 0) || (index >= this.columns.size())) return false;
    // The column leaves the list here; remove(DocColumn) then clears its back-reference and map
    // entry, and its own list removal finds nothing left to remove.
    return remove(this.columns.remove(index));
  }
  
  public boolean remove(DocColumn column) {
    if ((column == null) || (column.columns != this)) return false;
    this.changeNo += 1;
    this.columns.remove(column);
    column.columns = null;
    if (column.control != null) {
      this.controls.remove(column.control);
    }
    return true;
  }
  
  public boolean remove(ReportColumn control) {
    return remove(this.controls.get(control));
  }
  
  public int size() {
    return this.columns.size();
  }
  
  public Collection<DocColumn> values() {
    return this.columns;
  }
  
  // renumbers the column indexes after the list has changed
  void update() {
    if (this.changeNo == this.lastChangeNo) return;
    int index = -1;
    // Numbers run from 0 in list order: columns A, B, C get 0, 1 and 2.
    for (DocColumn column : this.columns) {
      index++;column.columnIndex = index;
    }
    this.changeNo = this.lastChangeNo;
  }
  
  final ArrayList<DocColumn> columns = new ArrayList<>();
  final HashMap<ReportColumn, DocColumn> controls = new HashMap<>();
  
  private int changeNo = 0;
  private int lastChangeNo = 0;
}
