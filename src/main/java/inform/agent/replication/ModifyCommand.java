/*
 * Applies replicated row changes to one table at a time. add takes each unpacked row, swaps file
 * values for ones fixed from replica file storage, then either inserts the row (forceInsert) or
 * updates it, falling back to an insert when no record matches. Full rows of tables with a
 * standard primary key wait in modifiedRows until one IN query sorts them into batched updates or
 * inserts; other rows run through the shared SqlExecutor at once or go into the modifyCommand and
 * insertCommand batches. setTable must come before add; queued rows and batches reach the database
 * only through flush, and setTable itself calls flush(true) before switching table.
 */
package inform.agent.replication;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleSet;
import inform.adt.collections.IntegerList;
import inform.adt.collections.IntegerSet;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.ClosableResult;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.commit.AuditModification;
import inform.agent.db.commit.TableDataAudit;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.SqlDataType;
import inform.agent.db.utils.SqlCommand;
import inform.agent.db.utils.SqlCommandBatch;
import inform.agent.db.utils.SqlExecutor;
import inform.agent.db.utils.SqlParameter;
import inform.agent.db.utils.UnpackedRowContent;
import inform.agent.files.BFS;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.textutils.ExtractionDataInfo;
import inform.agent.scripts.textutils.TextExtractor;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.impl.AsmoLogger;

public class ModifyCommand
	{
	/**
	 * Once dataSize (the summed contentSize of rows added since the last flush that ran a batch)
	 * exceeds this 16 MiB (16777216 bytes), flush treats the call as forced.
	 */
	public final static int FLUSH_DATA_SIZE_LIMIT = 16*1024*1024;
	
	/**
	 * May be null; idle then does nothing, and the value is passed as is to file fixation.
	 */
	private final ServerSideHost ssHost;
	public final SSContext ssContext;
	/**
	 * Supplies the insert and modify access checks and the script context used for batch
	 * execution.
	 */
	private final DataReplicationApplyEngine engine;
	
	/**Конструктор.
	 * @param engine - движок применения изменений
	 * @param ssHost - серверная сторона, может быть NULL
	 */
	public ModifyCommand(DataReplicationApplyEngine engine, ServerSideHost ssHost)
		{
		this.ssHost = ssHost;
		this.engine = engine;
		this.ssContext = engine.ssContext;
		// Field initializers run before the constructor body, so both batches already exist here;
		// the insert batch gets the update batch as its parent.
		insertCommand.setParentBatch(modifyCommand);
		}
	
	public void close()
		{
		// command is null until the first setTable, so closing before any table is set does
		// nothing.
		if (command != null)
			command.close();
		}
	/**Устанавливает режим INSERT команды
	 * @param forceInsert - режим WRITE_NEW
	 */
	public void setForceInsert(boolean forceInsert)
		{
		// When true, add inserts every row and rejects partial rows instead of updating.
		this.forceInsert = forceInsert;
		}

	/**Устанавливает текущую таблицу
	 * @param table - новая таблица
	 * @param dataAudit - аудит таблицы
	 * @param connection - соединение с БД
	 * @throws SQLException - ошибка SQL
	 * @throws InformException - ошибка
	 */
	public void setTable(TableDescriptor table, TableDataAudit dataAudit, DatabaseConnection connection) throws InformException, SQLException
		{
		// Reference comparison: setting the same descriptor again keeps the current executor,
		// batches and queued rows as they are.
		if (this.table != table)
			{
			// The old executor is closed and pending work is flushed while table and connection
			// still point at the previous table, so queued rows never run against the new one.
			close();
			flush(true);
			this.table = table;
			// Only such tables queue full rows in modifiedRows, because flushModifiedRows finds
			// existing rows by the record id field alone.
			this.canBatchUpdate = table.hasStandartPrimaryKey();
			this.dataAudit = dataAudit;
			this.connection = connection;
			this.pkField = table.getRecordIdField();
			this.command = new SqlExecutor(ssContext, connection);
			command.setTableDescriptor(table);
			insertCommand.setTableDesc(table);
			modifyCommand.setTableDesc(table);
			// The database capabilities give the parameter placeholders used for extraction-text
			// columns.
			this.caps = connection.getDescriptor().getDatabaseType().caps();
			}
		}
	
	public void setDeletedRows( DoubleSet deletedRows) 
		{
		// The same set goes to both batches.
		modifyCommand.setDeletedRows(deletedRows);
		insertCommand.setDeletedRows(deletedRows);
		}
	/**Применяет изменения строки. В режиме forceInsert строка вставляется,
	 * иначе обновляется (при отсутствии записи - вставляется).
	 * @param row - содержимое строки
	 * @param detectChanges - признак определения изменившихся полей
	 * @throws IOException - ошибка ввода или вывода
	 * @throws SQLException - ошибка SQL
	 * @throws InformException - ошибка
	 */
	public void add( UnpackedRowContent row, boolean detectChanges) throws InformException, SQLException, IOException
		{
		// Counted before any check, so a row that later throws still counts toward the flush
		// limit.
		dataSize += row.contentSize;
		// A partial row cannot be inserted, so with forceInsert it is rejected before any file is
		// fixed.
		if (!row.fullRow && forceInsert)	// неполная строка не может быть вставлена
			throwAbsentChangedRow(row);
		// File fixation and the type check run only when both the storage and its replica are set.
		if (bfs != null && bfsReplica != null)
			{
			// row.values holds one value per entry of row.fields, so the value index moves on with
			// every field, a skipped virtual one included, as the field position does in insertRow.
			int valueIndex = 0;
			for (FieldDescriptor field: row.fields)
				{
				SqlParameter value = row.values.get(valueIndex++);
				if (field.isVirtual())
					continue;
				// For a FILE value, the replica file for this table, field and row id is fixed
				// into storage; a non-null result replaces the value. The last argument is true on
				// the update path.
				if (value.getType() == SqlDataType.FILE)
					{
					BFS.ReplicationBlobFile rbf = bfsReplica.getFile(table, field.getId(), row.rowId);
					if (rbf != null)
						{
						String blobPoint = rbf.fixate(ssContext, ssHost, connection, bfs, !forceInsert);
						if (blobPoint != null)
							value.setFile(blobPoint);
						}
					}
				// This check runs for every non-virtual field, not only file ones; a mismatch
				// aborts the row before any SQL is built.
				if (field.getType().toSqlDataType() != value.getType())
					{
					StringBuilder msg = new StringBuilder();
					msg.append("Применение изменений записи [").append(NumberConverter.doubleToString(row.rowId));
					msg.append("] таблицы [").append(NumberConverter.doubleToString(table.getNodeId())).append("]: не совпадает тип поля ");
					field.toLogString(msg);
					msg.append(" (тип ").append(field.getType().toSqlDataType().getCaption()).append(") и тип значения");
					msg.append(" (тип ").append(value.getType().getCaption()).append(')');
					throw new InformException(msg.toString());
					}
				}
			}
		// The insert is only added to the batch here, yet it is audited as APPEND at once, before
		// the batch runs.
		if (forceInsert)
			{
			insertRow(row);
			register(row, AuditModification.APPEND);
			}
		else
			{
			engine.checkModifyAccess();
			// Rows carrying alternative key values are matched by those keys or by primary key in
			// flushAltRows; others by primary key in flushRows.
			if (row.altKeyValues.isEmpty())
				flushRows(row, detectChanges);
			else
				flushAltRows(row);
			}
		}
	
	/**Исполняет накопленные пакеты запросов
	 * @param force - признак немедленного исполнения
	 * @throws SQLException - ошибка SQL
	 * @throws InformException - ошибка
	 */
	public void flush(boolean force) throws SQLException, InformException
		{
		// Example: two rows of 10 MiB each give dataSize 20 MiB, above 16 MiB, so even
		// flush(false) executes the batches.
		if (dataSize > FLUSH_DATA_SIZE_LIMIT)
			force = true;
		idle();
		// Queued rows are resolved first because that adds commands to both batches, which are
		// then flushed in the same call.
		flushModifiedRows(force);
		idle();
		boolean wasFlushed = false;
		if (modifyCommand.flush(connection, force, engine.ssContext)) 
			wasFlushed = true;
		idle();
		if (insertCommand.flush(connection, force, engine.ssContext)) 
			wasFlushed = true;
		idle();
		// Reset only when at least one batch reports it ran; otherwise sizes keep adding up toward
		// the limit.
		if (wasFlushed)
			dataSize = 0;
		}
	
	/**Добавляет в пакет запрос на добавление строки
	 * @param row - запись
	 * @throws SQLException - ошибка SQL
	 * @throws InformException - ошибка
	 */
	private void insertRow( UnpackedRowContent row) throws SQLException, InformException
		{
		// Access is checked on every insert, including the fallbacks from the update paths.
		engine.checkInsertAccess();
		idle();
		if (!row.fullRow)
			{
			String msg = "Применение изменений записи [" + NumberConverter.doubleToString(row.rowId)
				+ "] таблицы [" +  NumberConverter.doubleToString(table.getNodeId()) + "] к несуществующей записи";
			throw new InformException(msg);
			}
		// Collects the placeholders of the values list, parallel to the column list built in
		// command.sqlText.
		StringBuilder sql = new StringBuilder();
		command.clear();
		command.rowId = row.rowId;
		command.recordIdValid = true;
		command.sqlText.append("insert into ").appendFull(table).append(" (");
		char comma = ' ';
		for (int i = 0; i < row.fields.size(); i++)
			{
			FieldDescriptor field = row.fields.get(i);
			// Virtual and auto-fill columns are left out, but i still moves past them, so
			// values.get(i) stays aligned with the field.
			if (field.isVirtual() || field.isAutoFill())
				continue;
			command.sqlText.append(comma).append(field);
			sql.append(comma).append('?');
			comma = ',';
			command.addModifiedField(field.getId());
			// Values are indexed by field position, as in the file loop in add.
			SqlParameter param = row.values.get(i);
			command.params.addParameter(param); 
			// Extraction-text columns follow right after their source column, each with its own
			// value.
			if (field.hasExtractionText())
				{
				byte[] data = param.getBlob();
				addExtractionTextInsertParams(sql,field, row,data);
				}
			}
		// For INTERNAL tables the record id column is added with row.rowId as value. Example:
		// fields A and B give "insert into T ( A,B,ID) values ( ?,?,?)".
		if (table.getKind() == TableDescriptor.Kind.INTERNAL)
			{
			command.sqlText.append(comma).append(pkField);
			sql.append(comma).append('?');
			command.params.add(new SqlParameter().setDouble(row.rowId));
			command.addModifiedField(pkField.getId());
			}
		command.sqlText.append(") values (").append(sql).append(')');
		insertCommand.add(command, connection, engine.ssContext);
		idle();
		}

	/**
	 * Runs the update already built in command and chooses the outcome from the number of affected
	 * rows.
	 */
	private void executeModify(UnpackedRowContent row, IntegerList modifiedFields) throws SQLException, InformException
		{
		idle();
		int rowCount = command.executeUpdate(ssContext, connection);
		switch (rowCount)
			{
			case 0:	// В случае отсутствия записи вставим
				// No record matched, so the row is inserted instead and audited as APPEND; a
				// partial row throws in insertRow.
				insertRow(row);
				register(row, AuditModification.APPEND);
				break;
			case 1:		// В норме обновляемая запись есть в БД
				// Null means the whole row was written; a list means only the detected changed
				// fields are audited with their values.
				if (modifiedFields == null)
					{
					register(row, AuditModification.MODIFY);
					}
				else
					{
					registerDetectedChanges(row, modifiedFields);
					}
				break;
			default://Строки подходят по сущностному ключу или по первичному не совпадает число записей
				// More than one record matched: the message names the table and row id, and for
				// rows with alternative keys a lookup tries to add the ids of the other matching
				// records.
				StringBuilder msg = new StringBuilder();
				msg.append("Конфликт первичных ключей, несколько записей подходят для обновления")
				.append(" число записей: ").append(rowCount) 
				.append(" table: [").append(table.getLogNodeId()).append("] ").append(table.getRawName())
				.append(" records:").append(NumberConverter.doubleToString(row.rowId));
				// Catching Throwable keeps a failing lookup from replacing the conflict exception;
				// the failure is only logged, and the InformException is always thrown.
				try
					{					
					if (!row.altKeyFields.isEmpty())
						{
						SqlCommand select = new SqlCommand();
						select.sqlText.append("select ").append(pkField)
										.append(" from ").appendFull(table).append(" where ");
						int count = row.altKeyFields.size();
						String delimiter = " (";
						for (int a = 0; a < count; a++)
							{					
							String name = row.altKeyFields.get(a);
							SqlParameter param = row.altKeyValues.get(a);
							command.sqlText.append(delimiter).append(name); 
							delimiter = " AND ";
							if (param.isNull())
								{
								command.sqlText.append(" IS NULL");
								}
							else
								{
								command.sqlText.append(" = ?");
								command.params.add(param);
								}
							idle();
							}
						if (count > 0)
							command.sqlText.append(") OR");							
						command.sqlText.append(' ').append(pkField).append("=?");
						command.params.add(new SqlParameter().setDouble(row.rowId));
						ClosableResult result = command.executeQuery(ssContext, connection);
						try
							{
							ResultSet fetch = result.getResultSet();
							while (fetch.next())
								{
								double rowId = fetch.getAsDouble(1);
								// Only ids other than the row's own are appended, as whole
								// numbers.
								if (row.rowId != rowId)
									msg.append(',').append((long)rowId); 
								}
							}
						finally 
							{
							result.close();
							}
						}
					}
				catch (Throwable e)
					{
					Core.logger.error(null, e);
					}
				throw new InformException(msg.toString());
			}
		}

	/**
	 * Reads the stored record by primary key, compares it field by field and updates only the
	 * changed columns. Returns false only when more than one record matches, so flushRows goes on
	 * with a full update; otherwise the row has been inserted, left alone or updated.
	 */
	private boolean executeDetectChanges(UnpackedRowContent row) throws SQLException
		{
		command.clear();
		command.rowId = row.rowId;
		command.recordIdValid = true;
		command.sqlText.append("select");
		char comma = ' ';
		for (int i = 0; i < row.fields.size(); i++)
			{
			FieldDescriptor field = row.fields.get(i);
			if (field.isVirtual() || field.isAutoFill())
				continue;
			// Columns are chosen with the same skip rule as the updates, so result column order
			// follows row.fields minus skipped fields.
			command.sqlText.append(comma).append("T.").append(field);
			comma = ',';
			}
		command.sqlText.append(" from ").appendFull(table);
		command
			.sqlText
			.append(" T where ");
		addPkCondition(row);
		ClosableResult closableResult = command.executeQuery(ssContext, connection);
		int recordCount = 0;
		IntegerList modifiedFields = new IntegerList(row.fields.size());
		try
			{ 
			ResultSet resultSet = closableResult.getResultSet();
			while (resultSet.next())
					{
					// A second record stops reading at once; the finally block still closes the
					// result.
					if (recordCount != 0)
						return false; //Конфликт прочитали не одну запись
					recordCount++;
					int columnIndex = 0;
					for (int i = 0; i < row.fields.size(); i++)
						{
						FieldDescriptor field = row.fields.get(i);
						if (field.isVirtual() || field.isAutoFill())
							continue;
						 // columnIndex counts only selected columns, starting at 1, while
						 // modifiedFields keeps positions in row.fields. Example: fields [virtual
						 // V, A, B] map A to column 1 and B to column 2; if B differs, 2 is added.
						 if (!row.isFieldEquals(row.values.get(i),++columnIndex, resultSet))
							 modifiedFields.add(i);
						}
					}
			}
		finally
			{
			closableResult.close();
			}
		// No stored record: the row is inserted and audited, and since modifiedFields stayed empty
		// the method returns true below.
		if (recordCount == 0)
			{
			insertRow(row);
			register(row, AuditModification.APPEND);
			}
		// Nothing differs, so no update runs and nothing is audited.
		if (modifiedFields.size() == 0)
			return true;
		command.clear();
		command.rowId = row.rowId;
		command.recordIdValid = true;
		command.sqlText.append("update ").appendFull(table).append(" set ");
		comma = ' '; 
		// Only changed positions are set; they never point at skipped fields, since those were
		// never compared.
		for(IntegerList.Cursor i: modifiedFields)
			{
			FieldDescriptor field = row.fields.get(i.value);
			if (field.isVirtual() || field.isAutoFill())
				continue;
			command.sqlText.append(comma).append(field).append("=?"); 
			comma = ',';
			command.addModifiedField(field.getId());
			SqlParameter param = row.values.get(i.value);
			command.params.addParameter(param);
			if (field.hasExtractionText())
				{
				byte[] data = param.getBlob();
				addExtractionTextUpdateParams(field, row,data);
				}
			}
		command.sqlText.append(" where ");
		addPkCondition(row);
		// Passing modifiedFields makes the audit hold only changed fields; if the record vanished
		// meanwhile, zero rows updated leads to an insert.
		executeModify(row, modifiedFields);
		return true;
		}
	
	/**Добавляет в пакет запрос на обновление строки
	 * @param row - запись
	 * @throws SQLException - ошибка SQL
	 * @throws InformException - ошибка
	 */
	private void flushRows( UnpackedRowContent row, boolean detectChanges) throws SQLException, InformException
		{
		idle();
		// A partial row goes straight into the update batch with no existence check and is audited
		// as MODIFY with its field values; it could not be inserted anyway.
		if (!row.fullRow)
			{
			engine.checkModifyAccess();
			prepareModifyCommand(row);
			modifyCommand.add(command, connection, ssContext);
			register(row, AuditModification.MODIFY);
			idle();
			return;
			}
		// Change detection is only done for full rows.
		if (detectChanges)
			if (executeDetectChanges(row))
				return; 
		// Queued; flushModifiedRows(false) acts only once 1000 rows wait.
		if (canBatchUpdate)
			{
			modifiedRows.add(row);
			flushModifiedRows(false);
			return;
			}
		// Tables without a standard primary key are updated at once, with the insert fallback of
		// executeModify.
		prepareModifyCommand(row);
		executeModify(row,null);
		idle();
		}

	/**
	 * Builds a full update of every non-virtual, non-auto-fill field, each marked as modified,
	 * with the primary key condition. Partial, queued and direct updates all use it; the caller
	 * must consume command before it is rebuilt.
	 */
	private void prepareModifyCommand(UnpackedRowContent row)
		{
		command.clear();
		command.rowId = row.rowId;
		command.recordIdValid = true;
		command.sqlText.append("update ").appendFull(table).append(" set ");
		char comma = ' ';
		for (int i = 0; i < row.fields.size(); i++)
			{
			FieldDescriptor field = row.fields.get(i);
			if (field.isVirtual() || field.isAutoFill())
				continue;
			command.sqlText.append(comma).append(field).append("=?"); 
			comma = ',';
			command.addModifiedField(field.getId());
			SqlParameter param = row.values.get(i);
			command.params.addParameter(param);
			if (field.hasExtractionText())
				{
				byte[] data = param.getBlob();
				addExtractionTextUpdateParams(field, row,data);
				}
			}
		command.sqlText.append(" where ");
		addPkCondition(row);
		}

	/**Выполняет обновление записи по альтернативному ключу или по первичному ключу
	 * @param row - запись
	 * @throws SQLException - ошибка SQL
	 * @throws InformException - ошибка
	 */
	private void flushAltRows( UnpackedRowContent row) throws SQLException, InformException
		{
		// Updates by alternative key or primary key. Example: keys CODE='X' and PART null give
		// "where  (CODE = ? AND PART IS NULL) OR (ID=?)". Parameters follow text order: set
		// values, non-null key values, then key condition values.
		idle();
		command.clear();
		command.rowId = row.rowId;
		command.recordIdValid = true;
		command.sqlText.append("update ").appendFull(table).append(" set ");
		char comma = ' ';
		for (int i = 0; i < row.fields.size(); i++)
			{
			FieldDescriptor field = row.fields.get(i);
			if (field.isVirtual() || field.isAutoFill())
				continue;
			command.sqlText.append(comma).append(field).append("=?"); 
			comma = ',';
			SqlParameter param = row.values.get(i);
			command.params.addParameter(param);
			if (field.hasExtractionText())
				{
				byte[] data = param.getBlob();
				addExtractionTextUpdateParams(field, row,data);
				}
			}
		command.sqlText.append(" where ");
		assert row.altKeyFields.size() == row.altKeyValues.size();
		int count = row.altKeyFields.size();
		String delimiter = " (";
		for (int a = 0; a < count; a++)
			{					
			String name = row.altKeyFields.get(a);
			SqlParameter param = row.altKeyValues.get(a);
			command.sqlText.append(delimiter).append(name); 
			delimiter = " AND ";
			// A null key value is compared with IS NULL and takes no parameter, since "= NULL"
			// would match nothing in SQL.
			if (param.isNull())
				{
				command.sqlText.append(" IS NULL");
				}
			else
				{
				command.sqlText.append(" = ?");
				command.params.add(param);
				}
			idle();
			}
		if (count > 0)
			command.sqlText.append(") OR (");							
		addPkCondition(row);
		command.sqlText.append(')');
		executeModify(row, null);
		idle();
		}
	
	/**Выполняет накопленные обновления: существующие записи обновляются,
	 * отсутствующие в БД вставляются.
	 * @param force - признак немедленного обновления
	 * @throws SQLException - ошибка SQL
	 */
	private void flushModifiedRows(boolean force) throws SQLException
		{
		// Nothing queued: no query.
		if (modifiedRows.isEmpty())
			return;
		// Without force, up to 999 queued rows wait; the 1000th triggers resolution.
		if (!force && modifiedRows.size() < 1000)
			return;
		command.clear();
		// One IN list with a parameter per queued row finds which record ids already exist.
		command.sqlText.append("select ").append(table.getRecordIdField()).append(" from ").appendFull(table)
		.append(" where ").append(table.getRecordIdField()).append(" in ");
		char comma = '(';
		for (UnpackedRowContent row:modifiedRows)
			{
			command.sqlText.append(comma).append('?');
			comma = ',';
			SqlParameter param = new SqlParameter();
			command.params.add(param);
			param.setDouble(row.rowId);
			}
		command.sqlText.append(')');
		DoubleSet existingRows = new DoubleSet();
		ResultSet rs = command.executeQueryCached();
		try
			{
			while (rs.next())
				{
				existingRows.add(rs.getDouble(1));
				}
			}
		finally 
			{
			rs.close();
			}
		// Existing rows go into the update batch as MODIFY, missing ones into the insert batch as
		// APPEND; both are audited before the batches run.
		for (UnpackedRowContent row:modifiedRows)
			{
			if (existingRows.contains(row.rowId))
				{
				engine.checkModifyAccess();
				prepareModifyCommand(row);
				modifyCommand.add(command, connection, ssContext);
				register(row, AuditModification.MODIFY);
				}
			else
				{
				insertRow(row);
				register(row, AuditModification.APPEND);
				}
			}
		// The queue is cleared only after every row was dispatched; an exception leaves it intact.
		modifiedRows.clear();
		idle();
		}
	
	/**Пошаговое добавление условий первичных ключей к запросу. Запрос строится
	 * путем добавления AND, если указан идентификационный ключ, то вернется только он
	 * @throws InformException - ошибка
	 */
	private void addPkCondition(UnpackedRowContent row)
		{
		// Appends to the end of command.sqlText, so the caller must already have written the text
		// before the condition, such as " where ".
		ArrayList<FieldDescriptor> pkFields = table.getPrimaryKeyFields();
		if (pkFields.isEmpty())
			{
			String msg = "Изменение данных невозможно\n" +
					"У таблицы \"" +  table.getCaption() + "\" [" + (long)table.getNodeId() 
					+ "] отсутствует первичный ключ";
			throw new InformException(msg);
			}
		// A single key column that is the record id field is matched by row.rowId, not by the
		// field values.
		if (pkFields.size() == 1 && table.getRecordIdField() != null)
			{
			command.sqlText.append(table.getRecordIdField()).append("=?");   
			SqlParameter  param = new SqlParameter();
			command.params.add(param);
			param.setDouble(row.rowId);
			return;
			}
		// Composite key: values are taken from row fields flagged as primary key, so a row must
		// carry every key field or the count check below throws.
		ArrayList<ReplicationRecord.Value> pkValues = new ArrayList<ReplicationRecord.Value>();
		for (int index = 0; index < row.fields.size(); index++)
			{
			FieldDescriptor field = row.fields.get(index);
			if (field.isPrimaryKey())
				{
				ReplicationRecord.Value value = new ReplicationRecord.Value(field,index);
				value.assign(row.values.get(index));
				pkValues.add(value);
				}
			}
		if (pkFields.size() != pkValues.size())
			{
			String msg = "Сохранение данных невозможно\n" +
					"У таблицы \"" +  table.getCaption() + "\" [" + (long)table.getNodeId() 
					+ "] не заданы первичные ключи";
			throw new InformException(msg);
			}
		String and = "";
		for (ReplicationRecord.Value v : pkValues)
			{
			command.sqlText.append(and).append(v.field);
			and = " AND ";
			// A null key value is compared with IS NULL and takes no parameter.
			if (v.isNull())
				{
				command.sqlText.append(" IS NULL");
				}
			else
				{
				command.sqlText.append("=?"); 
				command.params.add(v);
				}
			}
		}
	
	/**Регистрирует изменение записи и ее данных в аудите
	 * @param row - запись
	 * @param modification - тип операции - изменение / новая запись
	 * @throws InformException - ошибка
	 * @throws SQLException - ошибка SQL
	 */
	private void register(UnpackedRowContent row, AuditModification modification) throws InformException, SQLException
		{
		idle();
		// With no audit set, nothing is recorded.
		if (dataAudit == null)
			return;
		// A user id of 0 leaves the audit's previous user id in place; owner and event are set on
		// every call.
		if (row.userId != 0)
			dataAudit.setUserID(row.userId);
		dataAudit.setOwnerId(row.dataLogOwnerId);
		dataAudit.setAuditEventId(row.dataLogEventId);
		// Field values are recorded only for partial rows, and only when data audit is enabled for
		// the table; full rows get just the modification record below.
		if (!row.fullRow)
			{
			if(dataAudit.isDataAuditEnabled(table)) 
				{
				for (int i = 0; i < row.fields.size(); i++)
					{
					FieldDescriptor field = row.fields.get(i);
					SqlParameter value = row.values.get(i);
					if (value.isNull())
						{
						dataAudit.registrateSetNull(table, row.rowId, modification, field.getId());
						}
					else
						{
						switch (value.getType())
							{
							case BLOB:
								dataAudit.registrateSetBlob(table, row.rowId, modification, field, value.getBlob());
								break;
							case DATE_TIME:
							case TIMESTAMP:
								dataAudit.registrateSetDateTime(table, row.rowId, modification, field.getId(), value.getDateTime());
								break;
							case DOUBLE:
							case INTEGER:
							case BOOLEAN:
								dataAudit.registrateSetNumber(table, row.rowId, modification, field.getId(), value.getDouble());
								break;
							case STRING:
							case FILE:
								dataAudit.registrateSetString(table, row.rowId, modification, field.getId(), value.getString());
								break;
							case UNICODE:
								dataAudit.registrateSetUnicode(table, row.rowId, modification, field.getId(), value.getString());
								break;
							// Other value types record no field value.
							default:
								break;
							}
						}
					}
				}
			}
		// The modification record is written for every row once an audit is set.
		dataAudit.registrateModification(table, row.rowId, modification, 0);
		idle();
		}

	
	/**Регистрирует изменение записи и ее данных в аудите.
	 * Записывает только изменившиеся поля
	 * @param row - запись
	 * @param modifiedFields - индексы изменившихся полей
	 * @throws InformException - ошибка
	 * @throws SQLException - ошибка SQL
	 */
	private void registerDetectedChanges(UnpackedRowContent row,IntegerList modifiedFields) throws InformException, SQLException
		{
		// Unlike register, values of the changed fields are recorded although the row is full,
		// always as MODIFY.
		idle();
		if (dataAudit == null)
			return;
		if (row.userId != 0)
			dataAudit.setUserID(row.userId);
		dataAudit.setOwnerId(row.dataLogOwnerId);
		dataAudit.setAuditEventId(row.dataLogEventId);
		if(dataAudit.isDataAuditEnabled(table))
			{
			for(IntegerList.Cursor i:modifiedFields)
				{
				FieldDescriptor field = row.fields.get(i.value);
				SqlParameter value = row.values.get(i.value);
				if (value.isNull())
					{
					dataAudit.registrateSetNull(table, row.rowId, AuditModification.MODIFY, field.getId());
					}
				else
					{
					switch (value.getType())
						{
						case BLOB:
							dataAudit.registrateSetBlob(table, row.rowId, AuditModification.MODIFY, field, value.getBlob());
							break;
						case DATE_TIME:
						case TIMESTAMP:
							dataAudit.registrateSetDateTime(table, row.rowId, AuditModification.MODIFY, field.getId(), value.getDateTime());
							break;
						case DOUBLE:
						case INTEGER:
						case BOOLEAN:
							dataAudit.registrateSetNumber(table, row.rowId, AuditModification.MODIFY, field.getId(), value.getDouble());
							break;
						case STRING:
						case FILE:
							dataAudit.registrateSetString(table, row.rowId, AuditModification.MODIFY, field.getId(), value.getString());
							break;
						case UNICODE:
							dataAudit.registrateSetUnicode(table, row.rowId, AuditModification.MODIFY, field.getId(), value.getString());
							break;
						default:
							break;
						}
					}
				}
			}
		dataAudit.registrateModification(table, row.rowId, AuditModification.MODIFY, 0);
		idle();
		}

	/**Выдает исключение о том, что происходит попытка применение
	 * изменений по несуществующему первичному ключу
	 * @param row - запись
	 * @throws InformException всегда
	 */
	private void throwAbsentChangedRow(UnpackedRowContent row) throws InformException
		{
		// Same message as the partial-row check in insertRow.
		String msg = "Применение изменений записи [" + NumberConverter.doubleToString(row.rowId)
			+ "] таблицы [" +  NumberConverter.doubleToString(table.getNodeId()) + "] к несуществующей записи";
		throw new InformException(msg);
		}

	/**Если установлена серверная часть - уведомляет ее о том, что движок незанят*/
	public void idle()
		{
		// Called between steps throughout, so the server side learns the engine is still working.
		if (ssHost != null)
			ssHost.idle();
		}

	/**Устанавливает хранилище файлов
	 * @param bfs - хранилище данных
	 */
	public void setBfs(BFS bfs)
		{
		this.bfs = bfs;
		}

	/**Устанавливает реплику хранилища файлов
	 * @param bfsReplica - реплика хранилища данных
	 */
	public void setBfsReplica(BFS.Replica bfsReplica)
		{
		this.bfsReplica = bfsReplica;
		}

	/**При наличии текстового экстракта добавляет в запрос извлеченный текст.
	 * @param sql - часть sql запроса со значениями
	 * @param field - поле содержащее данные, из которых "вытаскивается" текст
	 * @param row - строка
	 * @param data - данные поля или null при отсутствии данных
	 */
	private void addExtractionTextInsertParams(StringBuilder sql, FieldDescriptor field,
											UnpackedRowContent row, byte[] data)
		{
		// Each target field gets a column, a placeholder from the database capabilities and the
		// text, cut when its maxTextLength is positive. Example: limit 4000 and 5000 characters
		// store the first 4000; null text is stored as a null string.
		String text = extractText(field, row, data);
		IntegerSet extractionFields = field.getExtractionTextFields();
		if (extractionFields == null)
			return;
		for (Cursor.Integer c:extractionFields)
			{
			int fieldId = c.value;
			FieldDescriptor fd = table.getExistingFieldDescriptor(fieldId);
			// The leading comma relies on the source column written just before by insertRow.
			command.sqlText.append(',').append(fd);
			sql.append(',').append(caps.tranformSqlParameter(fd));
			int size = TextExtractor.maxTextLength(fd);
			if (size > 0 && text != null && text.length() > size)
				{
				command.params.add(new SqlParameter().setString(text.substring(0, size)));
				}
			else
				{
				command.params.add(new SqlParameter().setString(text));
				}
			}
		}


	/**При наличии текстового экстракта добавляет в запрос извлеченный текст.
	 * @param field - поле содержащее данные, из которых "вытаскивается" текст
	 * @param row - строка
	 * @param data - данные поля или null при отсутствии данных
	 */
	private void addExtractionTextUpdateParams(FieldDescriptor field, UnpackedRowContent row, byte[] data)
		{
		String text = extractText(field, row, data);
		IntegerSet extractionFields = field.getExtractionTextFields();
		if (extractionFields == null)
			return;
		for (Cursor.Integer c:extractionFields)
			{
			int fieldId = c.value;
			FieldDescriptor fd = table.getExistingFieldDescriptor(fieldId);
			// Each target field is marked modified as well, unlike the insert path.
			command.addModifiedField(fd.getId());
			command.sqlText.append(',').append(fd).append('=').append(caps.tranformSqlParameter(fd));
			int size = TextExtractor.maxTextLength(fd);
			if (size > 0 && text != null && text.length() > size)
				{
				command.params.add(new SqlParameter().setString(text.substring(0, size)));
				}
			else
				{
				command.params.add(new SqlParameter().setString(text));
				}
			}
		}

	/**Извлекает текст из файла и возвращает его для дальнейшей вставки в БД
	 * @param field - поля содержащее данные, из которых "вытаскивается" текст
	 * @param row - строка
	 * @param data - данные поля или null при отсутствии данных
	 */
	private String extractText(FieldDescriptor field, UnpackedRowContent row, byte[] data)
		{
		// Returns null when data is null, the format is unknown or binary, or extraction throws
		// (logged and swallowed). The row is identified by record id or by composite key values,
		// with the same rule as addPkCondition.
		String text = null;
		if (data != null)					// Проверяем на наличие данных
			{
			try
				{
				ExtractionDataInfo info = null;
				ArrayList<FieldDescriptor> pkFields = table.getPrimaryKeyFields();
				if (pkFields.size() == 1 && table.getRecordIdField() != null)
					{
					info = new ExtractionDataInfo(table, field, row.rowId);
					}
				else
					{
					ArrayList<ReplicationRecord.Value> pkValues = new ArrayList<ReplicationRecord.Value>();
					for (int index = 0; index < row.fields.size(); index++)
						{
						FieldDescriptor fld = row.fields.get(index);
						if (fld.isPrimaryKey())
							{
							ReplicationRecord.Value value = new ReplicationRecord.Value(fld,index);
							value.assign(row.values.get(index));
							pkValues.add(value);
							}
						}
					info = new ExtractionDataInfo(table, field, pkValues);
					}
				TextExtractor textExtractor = new TextExtractor(data, info);
				TextExtractor.DOCUMENT_FORMAT format = textExtractor.getFormat();
				if (format != null && format != TextExtractor.DOCUMENT_FORMAT.DOCUMENT_BINARY)
					{
					text = textExtractor.extractText();
					}
				}
			catch(Exception ex)
				{
				Core.logger.log(AsmoLogger.Level.ERROR, null, ex);
				}
			}
		return text;
		}

	/**
	 * Shared by every statement builder and cleared before each build, so a built command must be
	 * executed or added to a batch before the next is built.
	 */
	private SqlExecutor command = null;
	private final SqlCommandBatch insertCommand = new SqlCommandBatch();
	private final SqlCommandBatch modifyCommand = new SqlCommandBatch(null, true);
	/**
	 * Full rows waiting for flushModifiedRows; only filled for tables with a standard primary key.
	 */
	private final Collection<UnpackedRowContent> modifiedRows = new ArrayList<UnpackedRowContent>(); 
	/**
	 * Set per table in setTable.
	 */
	private boolean canBatchUpdate;
	private boolean forceInsert = false;
	
	private TableDescriptor table = null;
	private FieldDescriptor pkField = null;
	private TableDataAudit dataAudit = null;
	private DatabaseConnection connection;
	/**
	 * Summed row content sizes since the last flush that ran a batch; compared with
	 * FLUSH_DATA_SIZE_LIMIT.
	 */
	private long dataSize = 0;
	private DatabaseCaps caps;
	
	/**
	 * Both storage fields must be set for add to fix files and check value types.
	 */
	private BFS bfs = null;
	private BFS.Replica bfsReplica = null;
	}
