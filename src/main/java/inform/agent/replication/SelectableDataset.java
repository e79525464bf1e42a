/*
 * Row source for replication that has an integer id, runs its select into a Rowset, and advances
 * row by row with next.
 */
package inform.agent.replication;

import inform.adt.InformException;
import inform.agent.db.Rowset;
import inform.agent.db.RowsetAccessor;

public interface SelectableDataset extends RowsetAccessor
{
	int getId();
	public Rowset executeSelect() throws Exception;
	boolean isSelected();
	public abstract boolean next() throws Exception, InformException, InterruptedException;
}
