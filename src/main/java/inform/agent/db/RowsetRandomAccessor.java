/*
 * Extends RowsetAccessor with row lookup by index, a row count and the current row index.
 */
package inform.agent.db;

public interface RowsetRandomAccessor extends RowsetAccessor {
	public boolean canRandomAccess();

	public Row getRow(int index);

	public int getRowsCount();

	public int getCurrentRowIndex();
}
