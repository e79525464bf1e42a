/*
 * Pairs a report row with a key for equality checks and hash lookups; rows are compared by
 * identity and keys by KeyValues.isEqual.
 */
package inform.agent.web.utils;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.web.reports.controls.ReportRow;

public class RowKeyValues {
	/**
	 * A null or empty key is stored as null; a non-empty one is copied into a new KeyValues.
	 */
	public RowKeyValues(ReportRow row, KeyValues key) {
		this.row = row;
		if (key != null && !key.isEmpty()) {
			this.key = new KeyValues(key);
		} else {
			this.key = null;
		}
	}
	public RowKeyValues() {
		this.row = null;
		this.key = null;
	}
	
	/**
	 * Unlike the constructor, stores the given key as is, without copying it or mapping an empty
	 * key to null.
	 */
	public void set(ReportRow row, KeyValues key) {
		this.row = row;
		this.key = key;
	}
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		RowKeyValues that = (RowKeyValues)o;

		if (row != that.row) {
			return false;
		}
		try {
			if (key != null ? !key.isEqual(that.key) : that.key != null) {
				return false;
			}
		} catch (InformException e) {
			Core.logger.error(null, e);
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// The hash uses only whether a row is present, not which row it is.
		int result = row != null ? 1 : 0;
		result = 31 * result + (key != null ? key.hashCode() : 0);
		return result;
	}

	private ReportRow row;
	private KeyValues key;
}
