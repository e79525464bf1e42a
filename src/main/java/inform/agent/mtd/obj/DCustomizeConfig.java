/*
 * Holds a table's settings: a table id plus two lists of entries, one for columns and one for
 * rows, where each entry pairs an id with a visibility flag. In the tagged stream the table id is
 * tag 1. Each entry is written flat, with no wrapper per list: first its id tag (2 for a column, 3
 * for a row), then its visibility tag 4. On load, the tag of the id decides which list gets the
 * new entry, so rows and columns may arrive in any order. The two list classes also build entries
 * from script values, copy from another list and supply default items.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Настройка таблицы
 */

public class DCustomizeConfig extends DObject
{
	// /////////////////////////////////////////////////////////////////////
	// DColumn - информация о конкретной колонке
	// /////////////////////////////////////////////////////////////////////

	public static class DColumn extends DObject
	{
		public DColumn(DProperty object)
		{
			super(object, null, 32);
		}

		/**
		 * Reads the id first and the visibility flag second, in the same order storeTaggedContent
		 * writes them; the caller has already met tag 2, which marks the entry as a column.
		 */
		@Override
		public void loadTaggedContent(TaggedReader in) throws IOException
		{
			columnId.loadTaggedContent(in);
			visible.loadTaggedContent(in);
		}

		@Override
		public void storeTaggedContent(TaggedWriter out) throws IOException
		{
			// Tag 2 both stores the id and tells DCustomizeConfig.loadTaggedContent that a column
			// starts here; a row uses tag 3 instead.
			columnId.storeTaggedContentAs(2, out);
			visible.storeTaggedContentAs(4, out);
		}

		protected final DPropertyInt columnId = new DPropertyInt(this, "id", 32770);
		protected final DPropertyBool visible = new DPropertyBool(this, "visible", 32768, false);
	}

	// /////////////////////////////////////////////////////////////////////
	// DColumns - конфигурация таблицы. Массиб "коллонок"
	// /////////////////////////////////////////////////////////////////////

	public static class DColumns extends DArray
	{
		public DColumns(DProperty object, String name)
		{
			super(object, name, 2);
		}

		@Override
		public DProperty loadScriptArrayItem(Object obj)
		{
			DColumn button = new DColumn(this);
			button.loadScriptValue(obj);
			return button;
		}

		/**
		 * Copies only when checkAssignType accepts the source; source items that are not DColumn
		 * are skipped, and each copied item is a fresh DColumn owned by this array.
		 */
		@Override
		protected void doAssign(DItem source)
		{
			if (checkAssignType(source, this.getClass()))
			{
				for (DProperty sourceProperty : ((DColumns) source).properties)
				{
					if (checkAssignType(sourceProperty, DColumn.class))
					{
						DColumn sourceItem = (DColumn) sourceProperty;
						DColumn item = new DColumn(this);
						item.assign(sourceItem);
						properties.add(item);
					}
				}
			}
		}

		@Override
		public DProperty getDefaultArrayItem()
		{
			return new DColumn(this);
		}

	}

	// /////////////////////////////////////////////////////////////////////
	// Строка таблицы
	// /////////////////////////////////////////////////////////////////////

	public static class DRow extends DObject
	{
		public DRow(DProperty object)
		{
			super(object, null, 32);
		}

		/**
		 * Same order as DColumn: the id comes first, then the visibility flag.
		 */
		@Override
		public void loadTaggedContent(TaggedReader in) throws IOException
		{
			rowId.loadTaggedContent(in);
			visible.loadTaggedContent(in);
		}

		@Override
		public void storeTaggedContent(TaggedWriter out) throws IOException
		{
			// Tag 3 is what marks a row to DCustomizeConfig.loadTaggedContent.
			rowId.storeTaggedContentAs(3, out);
			visible.storeTaggedContentAs(4, out);
		}

		protected final DPropertyInt rowId = new DPropertyInt(this, "id", 32770);
		protected final DPropertyBool visible = new DPropertyBool(this, "visible", 32768, false);
	}

	public static class DRows extends DArray
	{
		public DRows(DProperty object, String name)
		{
			super(object, name, 2);
		}

		@Override
		public DProperty loadScriptArrayItem(Object obj)
		{
			DRow button = new DRow(this);
			button.loadScriptValue(obj);
			return button;
		}

		@Override
		protected void doAssign(DItem source)
		{
			if (checkAssignType(source, this.getClass()))
			{
				for (DProperty sourceProperty : ((DRows) source).properties)
				{
					if (checkAssignType(sourceProperty, DRow.class))
					{
						DRow sourceItem = (DRow) sourceProperty;
						DRow item = new DRow(this);
						item.assign(sourceItem);
						properties.add(item);
					}
				}
			}
		}

		@Override
		public DProperty getDefaultArrayItem()
		{
			return new DRow(this);
		}

	}

	// /////////////////////////////////////////////////////////////////////
	// DCustomizeConfig
	// /////////////////////////////////////////////////////////////////////

	public DCustomizeConfig(DProperty object, String name)
	{
		super(object, name, 2);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		// Reads until tag 0 and dispatches on each tag; tags other than 1, 2 and 3 are ignored.
		for (int tag = in.getNextTag(); tag != 0; tag = in.getNextTag())
		{
			switch (tag)
			{
			case 1:
				tableId.loadTaggedContent(in);
				break;
			// Each new column or row gets this config as owner and goes straight into the matching
			// list's properties.
			case 2:
				DColumn column = new DColumn(this);
				column.loadTaggedContent(in);
				columns.properties.add(column);
				break;
			case 3:
				DRow row = new DRow(this);
				row.loadTaggedContent(in);
				rows.properties.add(row);
				break;
			default:
				break;
			}
		}

	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException
	{
		// Rows are written before columns; on load each entry is sorted by its id tag, so this
		// order is not needed for reading.
		tableId.storeTaggedContentAs(1, out);
		for (DProperty p : rows.properties)
		{
			DRow row = (DRow) p;
			row.storeTaggedContent(out);
		}

		for (DProperty p : columns.properties)
		{
			DColumn column = (DColumn) p;
			column.storeTaggedContent(out);
		}
	}

	@Override
	public boolean isDefault()
	{
		// An empty property list gives true, and a property that is not storable never makes the
		// config non-default.
		for (DProperty p : properties)
			if (!p.isDefault() && p.isStorable()) return false;
		return true;
	}

	protected final DPropertyInt tableId = new DPropertyInt(this, "tableId", 32770);
	protected final DColumns columns = new DColumns(this, "columns");
	protected final DRows rows = new DRows(this, "rows");
}
