/*
 * Builds the FROM source for a table whose returned fields may be kept in separate periodic
 * tables. Fields are filtered by returnedFields and, when given, usedFields; if none of them has
 * periodic storage only the table's raw name is appended. Otherwise a select is built over the
 * table under alias P, left-joined once per distinct periodic table on its reference field
 * matching the record id and on a date range around actualPoint, with each periodic field read
 * from its joined alias and renamed to the original field.
 */
package inform.agent.db.sql;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.IntegerSet;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.utils.SqlStringBuilder;
import inform.agent.scripts.sql.ReturnedFields;

import java.util.ArrayList;

public class TableSqlGenerator
{
	public static void generatePeriodicFromSql(
			TableDescriptor table,
			double actualPoint,
			ReturnedFields returnedFields,
			IntegerSet usedFields,
			ValueSqlGenerator valueGenerator,
			StringBuilder fromSql) {

		ArrayList<FieldDescriptor> fields = new ArrayList<>();

		DoubleHash<PeriodicStorage> storage = null;
		for (FieldDescriptor field : table.getFields()) {
			// A null usedFields means no extra filter.
			if (!returnedFields.contains(field.getId()) || (usedFields != null && !usedFields.contains(field.getId())))
				continue;

			fields.add(field);

			if (field.hasPeriodicStorage()) {
				if (storage == null)
					storage = new DoubleHash<>();

				FieldDescriptor.PeriodicFieldStorage p = field.getPeriodicStorage();
				// Each periodic table is joined once even when several fields come from it; no is
				// its 1-based join number, so fields stored in two periodic tables get aliases P1
				// and P2 in order of first use.
				if (storage.get(p.tableId) == null)
					storage.add(new PeriodicStorage(storage.size() + 1, p.tableId, table));
			}
		}

		if (storage == null) {
			table.getDatabaseDescriptor().appendTableRawName(table.getRawName(), fromSql);
			return;
		}

		SqlStringBuilder sql = new SqlStringBuilder();
		sql.append("select");
		// The first column is preceded by a space and each later one by a comma.
		char comma = ' ';

		FieldDescriptor recordId = table.getRecordIdField();
		// Id -1 in returnedFields asks for the record id column.
		if (returnedFields.contains(-1)) {
			sql.append(comma).append(alias).append('.').append(recordId)
				.append(" as ").append(recordId);
			comma = ',';
		}

		for (FieldDescriptor field : fields) {
			sql.append(comma);

			FieldDescriptor.PeriodicFieldStorage p = field.getPeriodicStorage();
			if (p != null) {
				PeriodicStorage s = storage.get(p.tableId);
				if (s == null)
					throw new InformException("Не найдено настройка хранения периодических данных таблицы " + NumberConverter.doubleToString(p.tableId));

				FieldDescriptor realField = s.tableDescriptor.getExistingFieldDescriptor(p.fieldId);
				sql.append(alias).append(s.no).append('.').append(realField);
			}
			else
				sql.append(alias).append('.').append(field);

			sql.append(" as ").append(field);
			comma = ',';
		}

		sql.append(" from ").appendFull(table).append(' ').append(alias);
		for (PeriodicStorage s : storage) {
			String tableAlias = alias + s.no;
			sql.append(" left outer join ").append(s.tableDescriptor).append(' ').append(tableAlias)
				.append(" on ").append(tableAlias).append('.').append(s.referenceField).append("=").append(alias).append('.').append(recordId)
				.append(" and ").append(tableAlias).append('.').append(s.beginField).append("<=");

			valueGenerator.generateDateValueSql(actualPoint, sql.getBuilder());
			sql.append(" and ").append(tableAlias).append('.').append(s.endField).append(">");
			valueGenerator.generateDateValueSql(actualPoint, sql.getBuilder());
		}

		fromSql.append(sql);
	}

	private static class PeriodicStorage implements DoubleHash.Entry {

		/**
		 * Resolves the periodic table and its reference, begin and end fields from the main
		 * table's storage settings, throwing InformException when the main table has no settings
		 * for tableId.
		 */
		private PeriodicStorage(int no, double tableId, TableDescriptor periodicTable) {
			this.no = no;

			tableDescriptor = TableDescriptor.get(tableId);
			storage = periodicTable.getPeriodicTableStorages().get(tableId);
			if (storage == null)
				throw new InformException("Не найдена настройка хранения периодических данных таблицы " + NumberConverter.doubleToString(tableId));

			referenceField = tableDescriptor.getExistingFieldDescriptor(storage.referenceFieldId);
			beginField = tableDescriptor.getExistingFieldDescriptor(storage.beginFieldId);
			endField = tableDescriptor.getExistingFieldDescriptor(storage.endFieldId);
		}

		final int no;
		final TableDescriptor tableDescriptor;
		final TableDescriptor.PeriodicTableStorage storage;
		final FieldDescriptor referenceField;
		final FieldDescriptor beginField;
		final FieldDescriptor endField;

		@Override
		public double key() {
			return storage.tableId;
		}
	}

	private static final String alias = "P";
}
