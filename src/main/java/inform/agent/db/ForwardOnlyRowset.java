/*
 * Rowset that streams rows from one executed prepared statement in a single forward pass. The
 * first constructor runs the query at once and maps result columns to field descriptors; next()
 * then turns each result row into curRow until the result set is exhausted, at which point it
 * closes the result set and statement itself. Backward movement, reset, filtering, sorting, locate
 * and jumps to arbitrary records throw UnsupportedOperationException, and appendRow and editRow
 * only swap in a standalone DataRow. The second constructor has no query, so next() returns false
 * immediately.
 */
package inform.agent.db;

import inform.adt.InformException;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.filters.RowFilter;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collection;

public class ForwardOnlyRowset extends Rowset {

	PreparedStatement statement;
	private ResultSet queryResult;
	private ResultSetMetaData metadata;
	private FieldDescriptor[] columnsMap;

	/**
	 * The query executes during construction, so SQL errors surface here; columnsMap is computed
	 * once from the metadata and reused for every row.
	 */
	public ForwardOnlyRowset(SSContext ssContext, AbstractConnectionManager dbManager, TableDescriptor table, PreparedStatement statement, int blobReceiving, boolean hasPrimaryKey, boolean internStrings) throws InformException, SQLException {
		super(ssContext, dbManager, table, blobReceiving, internStrings);
		this.statement = statement;
		queryResult = statement.executeQuery(ssContext);
		queryResult.usedForForwardOnlyRowsets();
		metadata = queryResult.getMetaData();
		columnsMap = getColumnsMap(metadata, table);

		hasRecordIdField = determineHasRecordIdField(table, queryResult, hasPrimaryKey);
	}

	public ForwardOnlyRowset(SSContext ssContext, AbstractConnectionManager dbManager, TableDescriptor table, int blobReceiving, boolean internStrings) throws InformException {
		super(ssContext, dbManager, table, blobReceiving, internStrings);
		statement = null;
		queryResult = null;
		metadata = null;
	}

	@Override
	public void appendRow(double rowId) throws InformException {
		// Replaces curRow with a new DataRow for rowId instead of adding to the streamed results;
		// the profile, when present, counts the access.
		curRow = new DataRow(this, table, rowId, true, false);
		if (profile != null) {
			profile.addAccessCount();
		}
	}

	@Override
	public void compact() {
	}

	@Override
	public void close() throws InformException {
		// Null checks let this run after next() has already released the resources or run twice;
		// an SQLException is wrapped and super.close() is then not reached.
		try {
			if (queryResult != null) {
				queryResult.close();
			}
			queryResult = null;
			if (statement != null) {
				statement.close();
			}
			statement = null;
		} catch (SQLException ex) {
			throw InformException.wrap(ex);
		}
		super.close();
	}

	@Override
	public boolean next() throws InformException {
		try {
			// A null result set means either the query-less constructor or an exhausted stream.
			if (queryResult == null) {
				curRow = null;
				return false;
			}
			// Incremented before the end test, so after exhaustion getRecordIndex is one more than
			// the index of the last row returned.
			curRowIndex++;
			// At the end, releases and nulls both resources right away, so later next() calls
			// return false and close() skips them.
			if (!queryResult.next()) {
				curRow = null;
				queryResult.close();
				queryResult = null;
				statement.close();
				statement = null;
				return false;
			}
			curRow = createRowFromQueryResult(queryResult, columnsMap);
			if (profile != null) {
				profile.incRecordCount();
			}
			return true;
		} catch (IOException | SQLException ex) {
			throw InformException.wrap(ex);
		}
	}

	@Override
	public boolean prev() throws InformException {
		throw new UnsupportedOperationException("Движение назад в однонаправленных источниках не поддерживается.");
	}

	@Override
	public void reset() {
		throw new UnsupportedOperationException("Reset() для однонаправленных источников");
	}

	@Override
	public void filter(RowFilter filter) {
		throw new UnsupportedOperationException("Фильтрация однонаправленных источников не поддерживается.");
	}

	@Override
	public void clearFilter() {
		throw new UnsupportedOperationException("Фильтрация однонаправленных источников не поддерживается.");
	}

	@Override
	public int getRecordIndex() {
		return curRowIndex;
	}

	@Override
	public void setRecordIndex(int index) {
		throw new UnsupportedOperationException("Переход к произвольной записи у однонаправленных источников не поддерживается.");
	}

	@Override
	public boolean locate(RowFilter... args) {
		throw new UnsupportedOperationException("locate() не поддерживается в однонаправленных источниках.");
	}

	@Override
	public void editRow(double rowId) throws InformException {
		curRow = new DataRow(this, table, rowId, false, false);
		if (profile != null) {
			profile.addAccessCount();
		}
	}

	@Override
	public void reuseRow() {
		// Needs a current row from next(), appendRow or editRow; otherwise there is nothing to
		// reuse.
		if (curRow == null) {
			throw new UnsupportedOperationException("Источник не спозиционирован на записи.");
		}
		curRow.reuse(table);
	}

	@Override
	public boolean setRecord(double rowId) {
		throw new UnsupportedOperationException("Переход к произвольной записи у однонаправленных источников не поддерживается.");
	}

	@Override
	public void setRecord(Row record) {
		throw new UnsupportedOperationException("Переход к произвольной записи у однонаправленных источников не поддерживается.");
	}

	@Override
	public void sort(Collection<SortingField> sorting) throws InformException {
		throw new UnsupportedOperationException("Сортировка однонаправленных источников не поддерживается.");
	}
}
