/*
 * Declares what rowset users need from its owner: the current row, the connection manager and
 * host, field lookup by id, value generator toggling, sorting notifications and null sort
 * handling.
 */
package inform.agent.db;

import inform.adt.InformException;
import inform.agent.ServerSideHost;
import inform.agent.scripts.ActualPoint;
import inform.agent.scripts.DatasetField;

public interface RowsetAccessor {
	public Row getCurrentRow() throws InformException;

	public boolean isCurrentRowAvailable() throws InformException;

	public AbstractConnectionManager getDBManager();

	public ServerSideHost getHost();

	boolean internStrings();

	public ActualPoint getPeriodicBind();

	public void notifySortingFieldModified(Object sortingField);

	public DatasetField findfieldById(int fieldId);

	public void enableFieldValueGenerator(int fieldId, boolean enable);

	public TableDescriptor getTableDescriptor();

	public int getNullSortKind();
}
