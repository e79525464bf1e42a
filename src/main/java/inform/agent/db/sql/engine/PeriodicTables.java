/*
 * Tracks the storage tables of one periodic table and counts how many added ids matched a storage
 * that exists. add looks up a storage by table id, loads its descriptor once, and counts it only
 * when the descriptor exists, so isEmpty means no existing storage was added.
 */
package inform.agent.db.sql.engine;

import inform.agent.db.TableDescriptor;
import inform.agent.db.TableDescriptor.PeriodicTableStorage;

import java.util.ArrayList;

public class PeriodicTables {
	public static class Table {
		public final PeriodicTableStorage storage;
		public TableDescriptor table;			// сама ядерная таблица (=null, если ядерная таблица отсутствует)
		public int entryId;


		public Table(PeriodicTableStorage storage) {
			this.storage = storage;
			this.table = null;
		}
	}


	public PeriodicTables(TableDescriptor periodicTable) {
		ArrayList<PeriodicTableStorage> storageList = periodicTable.getPeriodicTableStorageList();
		if ((storageList != null) && !storageList.isEmpty()) {
			for (PeriodicTableStorage storage : storageList) {
				if (tables == null) {
					tables = new ArrayList<Table>();
				}

				tables.add(new Table(storage));
			}
		}
	}


	public boolean isEmpty() {
		return (refCount == 0);
	}


	public Table find(double tableId) {
		if (tables != null) {
			for (Table table : tables) {
				if (table.storage.tableId == tableId) {
					return table;
				}
			}
		}

		return null;
	}


	/**
	 * Ids not in the storage list are ignored; adding the same existing id twice counts it twice.
	 */
	public void add(double tableId) {
		Table table = find(tableId);
		if (table != null) {
			if (table.table == null) {
				table.table = TableDescriptor.getIfExists(table.storage.tableId);
			}

			if (table.table != null) {
				refCount++;
			}
		}
	}


	ArrayList<Table> tables = null;
	int refCount = 0;
}
