/*
 * Declares a callback for sending rowset data and checking whether the current row is filtered.
 */
package inform.agent.scripts;

import inform.agent.db.Rowset;

public interface ITableDataResult {
  
  void sendTableData(Rowset rowset, boolean onlyOneRow, boolean isReset) throws Exception;
  boolean isCurrentRowFiltered() throws Exception;

}
