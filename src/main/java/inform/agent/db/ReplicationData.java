/*
 * Collects row changes per table for replication and writes them through a TaggedWriter. Changes
 * are grouped into one RowInfoList per table id, kept in first-seen order; each list keeps at most
 * 64 entries and only the first append. serialize writes, for each table, a TAG_CN_TABLE_DATA
 * block with the table id and entry count, followed by a TAG_CN_ROWINFO block of fixed-size
 * entries. primaryKeyChanged rewrites a recorded row id so later serialization carries the new
 * key.
 */
package inform.agent.db;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.utils.ParentRowInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class ReplicationData {

	public static final int TAG_CN_TABLE_DATA = 1;
	public static final int TAG_CN_ROWINFO = 2;
	public static final int TAG_CN_NODE_CONTENT = 3;
	public static final int TAG_CN_NEW_NODE = 4;
	public static final int TAG_CN_NODE_CACHE = 5;
	public static final int TAG_CN_TABLE_METADATA = 6;
	/**
	 * Per-table entry cap; changes beyond it are dropped silently.
	 */
	private static final int MAX_REPLICATED_ROWS = 64;

	public static final int ROW_MODIFIED = 0;
	public static final int ROW_APPENDED = 1;
	public static final int ROW_DELETED = 2;

	private static class RowInfo {
		double rowId;
		ParentRowInfo parentInfo;

		/**
		 * {@link #ROW_MODIFIED},{@link #ROW_APPENDED},{@link #ROW_DELETED}
		 */
		int changeKind;
	}

	private static class RowInfoList extends ArrayList<RowInfo> {
		void add(int kind, double rowId, ParentRowInfo parentInfo) {

			// Для таблицы запоминается только первая вставка записи

			if (kind == ROW_APPENDED) {
				if (hasInsertions)
					return;

				// Set before the size check, so an append that is dropped because the list is full
				// still blocks later appends.
				hasInsertions = true;
			}

			// For example 70 modifications to one table leave 64 entries, and 64 is the count
			// serialize writes.
			if (size() >= MAX_REPLICATED_ROWS)
				return;

			RowInfo rowInfo = new RowInfo();
			add(rowInfo);

			rowInfo.changeKind = kind;
			rowInfo.rowId = rowId;
			rowInfo.parentInfo = parentInfo;
		}

		/**
		 * Only the first entry with oldRowId is changed, because of the break.
		 */
		void primaryKeyChanged(double newRowId, double oldRowId) {
			for (RowInfo rowInfo : this) {
				if (rowInfo.rowId == oldRowId) {
					rowInfo.rowId = newRowId;
					break;
				}
			}
		}

		/**
		 * Each entry takes 32 bytes: row id, parent table, parent row (8 bytes each), then data
		 * link and change kind (4 bytes each). A null parent writes zeros, so 64 entries make 2048
		 * bytes.
		 */
		void serialize(TaggedWriter writer) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			LittleEndianDataOutputStream stream = new LittleEndianDataOutputStream(bytes);

			for (RowInfo r : this) {
				stream.writeDouble(r.rowId);

				if (r.parentInfo == null) {
					stream.writeDouble(0);
					stream.writeDouble(0);
					stream.writeInt(0);
				} else {
					stream.writeDouble(r.parentInfo.tableNodeId);
					stream.writeDouble(r.parentInfo.rowId);
					stream.writeInt(r.parentInfo.dataLink);
				}

				stream.writeInt(r.changeKind);
			}

			stream.flush();

			writer.putRaw(TAG_CN_ROWINFO, bytes);
		}

		/**
		 * Set by the outer add right after the list is created.
		 */
		double tableId;

		private boolean hasInsertions = false;
	}

	private ArrayList<RowInfoList> rows = new ArrayList<RowInfoList>();

	/**
	 * Finds the table's list by linear scan with exact double equality; an unknown table gets a
	 * new list at the end.
	 */
	public void add(double tableId, int changeKind, double rowId, ParentRowInfo parent) {
		for (RowInfoList list : rows) {
			if (list.tableId == tableId) {
				list.add(changeKind, rowId, parent);
				return;
			}
		}

		// новая таблица в списке

		RowInfoList list = new RowInfoList();
		rows.add(list);
		list.tableId = tableId;
		list.add(changeKind, rowId, parent);
	}

	public void add(double tableNodeId, int changeKind, double rowId) {
		add(tableNodeId, changeKind, rowId, null);
	}

	/**
	 * Does nothing when the table has no recorded changes.
	 */
	public void primaryKeyChanged(double tableId, double newRowId, double oldRowId) {
		for (RowInfoList list : rows) {
			if (list.tableId == tableId) {
				list.primaryKeyChanged(newRowId, oldRowId);
				return;
			}
		}
	}

	public void serialize(TaggedWriter writer) throws IOException {
		for (RowInfoList list : rows) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();

			LittleEndianDataOutputStream stream = new LittleEndianDataOutputStream(bytes);

			stream.writeDouble(list.tableId);
			// The 12-byte header gives the number of 32-byte entries in the ROWINFO block that
			// follows.
			stream.writeInt(list.size());
			// Flushed before putRaw so buffered bytes reach the array.
			stream.flush();

			writer.putRaw(TAG_CN_TABLE_DATA, bytes);

			list.serialize(writer);
		}
	}

	/**
	 * Stays false after the first add, because lists are never removed.
	 */
	public boolean isEmpty() {
		return rows.isEmpty();
	}
}
