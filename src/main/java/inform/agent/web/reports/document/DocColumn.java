/*
 * DocColumn holds one column of a document table: its width, visibility, grouping and blank
 * suppression, optionally backed by a ReportColumn control. Its position is read from the
 * DocColumns list it belongs to, and an unset color is resolved through the table.
 */
package inform.agent.web.reports.document;

import inform.agent.web.reports.controls.ReportColumn;

public class DocColumn
{
  public DocColumn(DocTable table, ReportColumn column, boolean grouped, boolean visible, int color, boolean suppressBlank)
  {
    this.table = table;
    this.control = column;
    this.grouped = grouped;
    this.visible = visible;
    this.color = color;
    this.suppressBlank = suppressBlank;
  }
  
  public DocColumn(DocTable table) {
    // A column without a control: visible, not grouped, with the unset color, so its color comes
    // from the table.
    this(table, null, false, true, 536870911, false);
  }
  
  public int getIndex() {
    // A column that is not in any DocColumns list has index -1.
    if (this.columns == null) return -1;
    this.columns.update();
    return this.columnIndex;
  }
  
  public String getClassName() {
    return "Column";
  }
  
  public boolean isVisible() {
    // All three must hold: the column's own flag, the control's visibility when a control exists,
    // and no active blank suppression.
    return (this.visible) && ((this.control == null) || (this.control.isVisible())) && (!isSuppressedBlank());
  }
  
  public boolean getVisible()
  {
    return this.visible;
  }
  
  public void setVisible(boolean visible) {
    this.visible = visible;
  }
  
  public boolean getGrouped() {
    return this.grouped;
  }
  
  public void setGrouped(boolean grouped) {
    this.grouped = grouped;
  }
  
  public boolean getSuppressBlank() {
    return this.suppressBlank;
  }
  
  public void setSuppressBlank(boolean suppressBlank) {
    this.suppressBlank = suppressBlank;
  }
  
  public boolean isSuppressedBlank() {
    // The column counts as suppressed only when suppression is enabled and setSupressedBlank has
    // marked it as blank.
    if (!this.suppressBlank) return false;
    return this.suppressedBlank;
  }
  
  public void setSupressedBlank(boolean suppressedBlank) {
    this.suppressedBlank = suppressedBlank;
  }
  
  public boolean getSuppressedBlank() {
    return this.suppressedBlank;
  }
  
  public ReportColumn getControl() {
    return this.control;
  }
  
  // a non-negative redefined width overrides the control's width
  public double getWidth() {
    // For example, setWidth(0) yields 0 even if the control is 120 wide, while the initial -1
    // yields the control's width, or 0 without a control.
    if (this.redefined_width >= 0.0D) return this.redefined_width;
    if (this.control != null) return this.control.getWidth();
    return 0.0D;
  }
  
  public void setWidth(double width) {
    this.redefined_width = width;
  }
  
  public int getEffectiveColor() {
    if (this.color == 536870911) return this.table.getEffectiveColor();
    return this.color;
  }
  
  double redefined_width = -1.0D;
  
  DocColumns columns = null;
  final ReportColumn control;
  final DocTable table;
  private boolean visible = true;
  private boolean grouped = false;
  private boolean suppressBlank = false;
  private boolean suppressedBlank = false;
  private int color = 536870911;
  
  int columnIndex = -1;
}
