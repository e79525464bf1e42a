/*
 * Keeps an ordered list of connection rows from a shape section and lets them be looked up by ID,
 * by name or by position. applyProperties merges rows from another VsdxConnection into this list,
 * updating rows that match and appending new ones.
 */
package inform.agent.schemes.converters.vsdx;

import java.util.ArrayList;
import java.util.List;

public class VsdxConnection {

	/**
	 * ID and Name start as empty strings; the other fields start as null, meaning not set.
	 */
	public static class VsdxConnectionRow {
		String Del;
		String ID = "";
		String Name = "";
		String X;
		String Y;
		String Type;
		String AutoGen;
	}

	public List<VsdxConnectionRow> rows = new ArrayList<>();

	public void addRow(VsdxConnectionRow connection) {
		rows.add(connection);
	}

	/**
	 * Linear search that returns the first row with an equal ID. It returns null for a null id or
	 * when nothing matches; findRowByName works the same way on Name.
	 */
	public VsdxConnectionRow findRowById(String id) {
		if (id != null && rows != null)
			for (VsdxConnectionRow r : rows)
				if (id.equals(r.ID))
					return r;
		return null;
	}

	public VsdxConnectionRow findRowByName(String name) {
		if (name != null && rows != null)
			for (VsdxConnectionRow r : rows)
				if (name.equals(r.Name))
					return r;
		return null;
	}

	/**
	 * Returns -1 for a null name or when no row matches.
	 */
	public int getRowIndexByName(String name) {
		if (name != null && rows != null) {
			int cnt = rows.size();
			for (int i = 0; i < cnt; i++) {
				VsdxConnectionRow r = rows.get(i);
				if (r != null && name.equals(r.Name))
					return i;
			}
		}
		return -1;
	}

	public VsdxConnectionRow get(int index) {
		if (index >= 0 && rows != null && index < rows.size())
			return rows.get(index);
		return null;
	}

	/**
	 * Each incoming row is matched by ID when its ID is non-empty, otherwise by Name, and only
	 * when this list already held rows before the call. Unmatched rows are appended as new rows
	 * carrying the incoming ID and Name. Only non-null fields overwrite, so null means keep the
	 * current value.
	 */
	void applyProperties(VsdxConnection connection) {
		if (connection == null || connection.rows == null)
			return;
		if (rows == null)
			rows = new ArrayList<>();
		// Taken once before the loop, so when the list starts empty every incoming row is
		// appended, even two rows with the same ID.
		final boolean isEmpty = rows.isEmpty();
		for (VsdxConnectionRow connectionRow : connection.rows) {
			VsdxConnectionRow row = null;
			if (!isEmpty)
				if (connectionRow.ID != null && !connectionRow.ID.isEmpty())
					row = findRowById(connectionRow.ID);
				else if (connectionRow.Name != null && !connectionRow.Name.isEmpty())
					row = findRowByName(connectionRow.Name);

			if (row == null) {
				row = new VsdxConnectionRow();
				row.ID = connectionRow.ID;
				row.Name = connectionRow.Name;
				rows.add(row);
			}

			if (connectionRow.Del != null)
				row.Del = connectionRow.Del;
			if (connectionRow.Type != null)
				row.Type = connectionRow.Type;
			if (connectionRow.X != null)
				row.X = connectionRow.X;
			if (connectionRow.Y != null)
				row.Y = connectionRow.Y;
			if (connectionRow.AutoGen != null)
				row.AutoGen = connectionRow.AutoGen;
		}
	}

	public boolean isEmpty() {
		return rows == null || rows.isEmpty();
	}

	public int size() {
		return rows == null ? 0 : rows.size();
	}
}
