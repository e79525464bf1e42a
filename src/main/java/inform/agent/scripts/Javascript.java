/*
 * Exposes a script node to JavaScript as a host object that forwards all of its work to a wrapped
 * task. Each override passes its call through only when the task is a ServerSideExecutable.
 * Otherwise the void operations do nothing and the factory methods return null, so callers must
 * allow for a null result. The class name includes the node id, formatted by NumberConverter, and
 * toString returns the same text.
 */
package inform.agent.scripts;

import inform.adt.NumberConverter;

import java.sql.SQLException;

import org.mozilla.javascript.Scriptable;

public class Javascript extends BaseServerSideExecutable {

  private final Task task;
  /**
   * Used only to build the class name shown to scripts.
   */
  final double nodeId;

  Javascript(Task data, double nodeId) {
    this.task = data;
    this.nodeId = nodeId;
  }

  @Override
  public String getClassName() {
    return "Javascript(" + NumberConverter.doubleToString(nodeId) + ")";
  }
	
	@Override
	public String toString() {
		return getClassName();
	}

  @Override
  public void startTransaction() {
    // With a task that is not a ServerSideExecutable, the transaction calls do nothing, so no
    // error shows that no transaction exists.
    if (task instanceof ServerSideExecutable)
      ((ServerSideExecutable) task).startTransaction();
  }

  @Override
  public void commitTransaction() throws Exception {
    if (task instanceof ServerSideExecutable)
      ((ServerSideExecutable) task).commitTransaction();
  }

  @Override
  public void rollbackTransaction() throws SQLException {
    if (task instanceof ServerSideExecutable)
      ((ServerSideExecutable) task).rollbackTransaction();
  }

  @Override
  public void save() throws Exception {
    // Saving is skipped for the same reason when the task cannot execute server-side.
    if( task instanceof ServerSideExecutable )
      ((ServerSideExecutable)task).save();
  }

  @Override
  public void sleep(int n) throws InterruptedException {
    if (task instanceof ServerSideExecutable)
      ((ServerSideExecutable) task).sleep(n);
  }

  @Override
  public Object createDatasource(double tableId, double datasourceId) {
    // Null here means the task cannot create datasources, not that the ids were wrong.
    if (task instanceof ServerSideExecutable)
      return ((ServerSideExecutable) task).createDatasource(tableId, datasourceId);
    else
      return null;
  }

  @Override
  public Object createScript(double scriptId) {
    if (task instanceof ServerSideExecutable)
      return ((ServerSideExecutable) task).createScript(scriptId);
    else
      return null;
  }

  @Override
  public Scriptable createSqlStatement(double connectionID) throws SQLException {
    // Statement factories pass the connection id through unchanged, and any SQLException from the
    // task reaches the caller.
    if (task instanceof ServerSideExecutable)
      return ((ServerSideExecutable) task).createSqlStatement(connectionID);
    else
      return null;
  }

  @Override
  public Scriptable createCallableStatement(double connectionID) throws SQLException {
    if (task instanceof ServerSideExecutable)
      return ((ServerSideExecutable) task).createCallableStatement(connectionID);
    else
      return null;
  }

  @Override
  public void overrideDatabaseSettings(double connectionID, Object params){
    if (task instanceof ServerSideExecutable)
      ((ServerSideExecutable) task).overrideDatabaseSettings(connectionID, params);
  }
}
