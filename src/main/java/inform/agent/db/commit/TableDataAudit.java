/*
 * Records an audit trail of row changes into change-log tables: one operation row per append,
 * modify or delete, per-field value rows, blob value rows, and one summary row per transaction.
 * Callers feed it through registrateRow or the registrateSet* methods, which queue value rows and
 * collect changed field ids; registrateModification then writes the operation row carrying those
 * ids and the current transaction id. State shared across calls includes the pending field-id set,
 * the open transaction id with its start time and count, and the fields whose earlier values must
 * be backed up. registerTransaction must close one transaction before another one's changes are
 * registered, and flush pushes out every queued batch. Static helpers describe the four log tables
 * and build SQL conditions over the operation log.
 */
package inform.agent.db.commit;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.IntegerSet;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.IndexDescriptor;
import inform.agent.db.Row;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.db.types.SqlDataType;
import inform.agent.db.utils.SqlBatchParamList;
import inform.agent.db.utils.SqlCommand;
import inform.agent.db.utils.SqlCommandBatch;
import inform.agent.db.utils.SqlParameter;
import inform.agent.db.utils.SqlParameterList;
import inform.agent.db.utils.SqlStringBuilder;
import inform.agent.mtd.MtdEngine;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;
import java.util.Iterator;

public class TableDataAudit
{
  /**
   * Zero-based parameter positions of the operation-log insert. They must follow the column order
   * written by createOperationBatchCommand: ID is the first column (0), OP_TIME the fifth (4), and
   * MASTER_RECORD_ID, bound through AUDIT_REPLICA_ID, the fourteenth (13).
   */
  private static final int AUDIT_ID = 0;
  private static final int AUDIT_TABLE_ID = 1;
  private static final int AUDIT_RECORD_ID = 2;
  private static final int AUDIT_OP_CODE = 3;
  private static final int AUDIT_OP_TIME = 4;
  private static final int AUDIT_USER_ID = 5;
  private static final int AUDIT_REPL_NODE_ID = 6;
  private static final int AUDIT_PREV_RECORD_ID = 7;
  private static final int AUDIT_OWNER_ID = 8;
  private static final int AUDIT_MODIFIED_FIELDS = 9;

  /**
   * These four positions come after FLDS (9), so the placeholder count in
   * createOperationBatchCommand and AUDIT_FIELD_COUNT both have to be 14.
   */
  private static final int AUDIT_TRANS_ID = 10;
  private static final int AUDIT_SESSION_ID = 11;
  private static final int AUDIT_EVENT_ID = 12;
  private static final int AUDIT_REPLICA_ID = 13;

  /**
   * Handed to setSql so the batch knows how many parameters each queued row has; it has to match
   * the 14 placeholders.
   */
  private static final int AUDIT_FIELD_COUNT = 14;

  /**
   * Parameter positions of the value-log insert built in the constructor, in the column order of
   * DATA_AUDIT_FIELDS; positions 0..10 give the 11 placeholders of that insert.
   */
  private static final int DATA_AUDIT_ID = 0;
  private static final int DATA_AUDIT_TABLE_ID = 1;
  private static final int DATA_AUDIT_RECORD_ID = 2;
  private static final int DATA_AUDIT_FIELD_ID = 3;
  private static final int DATA_AUDIT_OPERATION = 4;
  private static final int DATA_AUDIT_TIME = 5;
  private static final int DATA_AUDIT_USER_ID = 6;
  private static final int DATA_AUDIT_NUMBER_VALUE = 7;
  private static final int DATA_AUDIT_STRING_VALUE = 8;
  private static final int DATA_AUDIT_DATE_VALUE = 9;
  private static final int DATA_AUDIT_UNICODE_VALUE = 10;

  /**
   * The blob insert lists BLOB_VAL as its eighth column, right after USER_ID, so its position 7 is
   * the same number as NUM_VAL's position in the value-log insert.
   */
  private static final int DATA_AUDIT_BLOB_VALUE = DATA_AUDIT_NUMBER_VALUE;

  /**
   * Positions of the transaction-log columns; registerTransaction binds the same order through the
   * literals 0..5, and the field descriptors below take these numbers as their indices.
   */
  private static final int TRANS_AUDIT_ID = 0;
  private static final int TRANS_AUDIT_BEGIN = 1;
  private static final int TRANS_AUDIT_END = 2;
  private static final int TRANS_AUDIT_REPL_NODE_ID = 3;
  private static final int TRANS_AUDIT_SESSION_ID = 4;
  private static final int TRANS_AUDIT_MOD_COUNT = 5;

  /**
   * Logical names of the four log tables; the physical names used in SQL are produced from them by
   * the database descriptor's appendAuditTableRawName and appendDetailAuditTableRawName.
   */
  public static final String CHANGE_LOG_TABLE_NAME = "PHX_CHANGELOG";
  public static final String VALUE_CHANGE_LOG_TABLE_NAME = "PHX_CHANGELOG_VAL";
  public static final String BLOB_CHANGE_LOG_TABLE_NAME = "PHX_CHANGELOG_BLOB";
  public static final String TRANS_CHANGE_LOG_TABLE_NAME = "PHX_CHANGELOG_TRANS";
  
  /**
   * Database-wide audit switch, read once in the constructor. When false, database and every
   * command stay null, and each public entry point returns early or only gathers field ids.
   */
  private final boolean auditEnabled;
  /**
   * Ids stamped into every audit row; setUserID can change userNodeId later. Where the code tests
   * for 0 explicitly (receivingId in registerTransaction, userNodeId in registerDeleteDataAudit) a
   * 0 is written as SQL null.
   */
  private double userNodeId, effectiveUserId, receivingId, replicaId, sessionId;
  /**
   * True by default and inverted by setBatchMode; it is handed to each operation-log flush,
   * whereas value-log flushes always pass false.
   */
  private boolean avoidBatch;
  private final DatabaseConnection database;
  /**
   * Node id of this connection's database; deletes in tables whose getDbId() equals it go to the
   * shared operationCommand, other databases get their own batch.
   */
  private final double databaseId;
  private SqlCommandBatch operationCommand;
  private SqlCommandBatch dataCommand;
  private SqlCommandBatch blobCommand;
  private SqlCommand transCommand;
  /**
   * Field ids changed since the last operation row. modifiedFieldsToString consumes and resets it,
   * so each operation row's FLDS column only lists fields gathered after the previous row was
   * written.
   */
  private IntegerSet modifiedFields = null;
  /**
   * transactionId is 0 when no transaction is open; the first registrateModification of a
   * transaction sets it together with beginTime and resets modificationCount, and
   * registerTransaction clears it. auditEventId and auditOwnerId persist until set again.
   */
  private double transactionId = 0, auditEventId = 0, auditOwnerId = 0, beginTime = 0;
  private long modificationCount = 0; 

  /**
   * Passed to every execute, flush and query so the commands run in the caller's script context.
   */
  private SSContext context;
  
  /* Поля записи, предыдущие значения которых сохраняются в аудит перед изменением. */ 
  
  private IntegerSet auditPrevFields = null;
  /**
   * Table and record the pending auditPrevFields belong to; a change to another record or table
   * makes assignDataAuditFields write the pending backups first.
   */
  private TableDescriptor auditPrevTable = null;
  private double auditPrevRecordId;

  /* 3 секунды в долях суток */
  private static final double TRANS_TIME_GAP = 3.472222222222222e-05;
  
  /**
   * Operation-log batch bound to one foreign database; key() exposes that database id so
   * DoubleHash can find the batch again for later deletes in that database.
   */
  private static class DeleteOperationBatchCommand extends SqlCommandBatch implements DoubleHash.Entry
  {
    private final double databaseId;

    private DeleteOperationBatchCommand(double databaseId)
    {
      this.databaseId = databaseId;
    }

    @Override
    public double key()
    {
      return databaseId;
    }
  }
  /**
   * Created on the first delete from a table in another database and walked by flush; remains null
   * while every delete targets this database.
   */
  private DoubleHash<DeleteOperationBatchCommand> deleteOperationBatchCommands;

  /**
   * Reads the database descriptor once, then, only when audit is on, prepares the reusable
   * inserts: the operation batch, the 11-column value batch, the 8-column blob batch and the
   * 6-parameter transaction command.
   */
  public TableDataAudit(SSContext context, DatabaseConnection database, double userNodeId, double effectiveUserId, double receivingId, double replicaId, double sessionId)
  {
    DatabaseDescriptor databaseInfo = database.getDescriptor();
    this.databaseId = databaseInfo.getNodeId();
    this.avoidBatch = true;
    this.auditEnabled = databaseInfo.isAuditEnabled();
    this.userNodeId = userNodeId;
    this.effectiveUserId = effectiveUserId;
    this.receivingId = receivingId;
    this.replicaId = replicaId;
    this.sessionId = sessionId;
    this.context = context;

    // The connection is kept only while audit is on; flush tests this null to skip all work.
    this.database = auditEnabled ? database : null;

    if (!auditEnabled) return;

    operationCommand = createOperationBatchCommand(new SqlCommandBatch(), databaseInfo);

    StringBuilder sql = new StringBuilder();
    sql.append("insert into ");
    databaseInfo.appendDetailAuditTableRawName(TableDataAudit.VALUE_CHANGE_LOG_TABLE_NAME, sql);
    // Eleven placeholders, one per column named in DATA_AUDIT_FIELDS, matching
    // DATA_AUDIT_FIELD_COUNT.
    sql.append(" (").append(DATA_AUDIT_FIELDS).append(") values (?,?,?,?,?,?,?,?,?,?,?)");
    dataCommand = new SqlCommandBatch();
    dataCommand.setSql(sql.toString(), TableDataAudit.DATA_AUDIT_FIELD_COUNT);

    sql = new StringBuilder();
    sql.append("insert into ");
    databaseInfo.appendDetailAuditTableRawName(TableDataAudit.BLOB_CHANGE_LOG_TABLE_NAME, sql);
    // Eight placeholders for the seven shared columns plus BLOB_VAL, matching
    // BLOB_AUDIT_FIELD_COUNT.
    sql.append(" (").append(BLOB_AUDIT_FIELDS).append(") values (?,?,?,?,?,?,?,?)");
    blobCommand = new SqlCommandBatch();
    blobCommand.setSql(sql.toString(), TableDataAudit.BLOB_AUDIT_FIELD_COUNT);
    
    transCommand = new SqlCommand();
    transCommand.sqlText.append("insert into ");
    databaseInfo.appendDetailAuditTableRawName(TableDataAudit.TRANS_CHANGE_LOG_TABLE_NAME, transCommand.sqlText.getBuilder());
    // Parameters are created once with their SQL types; registerTransaction only fills values into
    // them by position before each execution.
    transCommand.sqlText.append(" (").append(TRANS_AUDIT_FIELDS).append(") values (?,?,?,?,?,?)");
    transCommand.params.add(new SqlParameter(SqlDataType.DOUBLE));
    transCommand.params.add(new SqlParameter(SqlDataType.DATE_TIME));
    transCommand.params.add(new SqlParameter(SqlDataType.DATE_TIME));
    transCommand.params.add(new SqlParameter(SqlDataType.DOUBLE));
    transCommand.params.add(new SqlParameter(SqlDataType.DOUBLE));
    transCommand.params.add(new SqlParameter(SqlDataType.DOUBLE));
  }

  public void setContext(SSContext context)
  {
    this.context = context;
  }
  
  /**
   * True only when both the database flag and the table's audit type allow it; any type other than
   * NONE gives operation rows.
   */
  public boolean isAuditEnabled(TableDescriptor tableInfo)
  {
    return auditEnabled && tableInfo.getAuditType() != TableDescriptor.AuditType.NONE;
  }

  /**
   * Per-value rows for every changed field need the table's type to be ACTIONS_AND_DATA; the
   * setters also log single fields flagged isDetailAudit under any enabled audit type.
   */
  public boolean isDataAuditEnabled(TableDescriptor tableInfo)
  {
    return auditEnabled && tableInfo.getAuditType() == TableDescriptor.AuditType.ACTIONS_AND_DATA;
  }

  /**
   * Stored into EVENT_ID of every later operation row, including the effective-user row, until
   * replaced.
   */
  public void setAuditEventId(double auditEventId)
  {
    this.auditEventId = auditEventId;
  }

  /**
   * Stored into the MASTER_TABLE_ID column (AUDIT_OWNER_ID) of every later operation row.
   */
  public void setOwnerId(double auditOwnerId)
  {
    this.auditOwnerId = auditOwnerId;
  }

  /**
   * Shorthand that writes no previous record id: prevRowId is passed as 0.
   */
  public void registrateModification(TableDescriptor tableInfo, double rowId, AuditModification mod)
      throws SQLException, InformException
  {
    if (!isAuditEnabled(tableInfo)) return;
    registrateModification(tableInfo, rowId, mod, 0);
  }

  /**
   * Writes one row for the open transaction: its id, the time of its first modification, the
   * current time plus TRANS_TIME_GAP as end, the receiving node, the session and the modification
   * count. Without an open transaction it does nothing.
   */
  public void registerTransaction() throws SQLException
  {
    if(transactionId == 0)
    {
      return;
    }
    transCommand.params.get(0).setDouble(transactionId);
    transCommand.params.get(1).setDateTime(beginTime);
    // With TRANS_TIME_GAP, a transaction closed at time t gets T_END = t + 0.0000347 days, three
    // seconds after the call.
    transCommand.params.get(2).setDateTime(DateTime.currentDateTime() + TRANS_TIME_GAP);
    if(receivingId == 0)
    {
      transCommand.params.get(3).setNull();
    }
    else
    {
      transCommand.params.get(3).setDouble(receivingId);
    }
    transCommand.params.get(4).setDouble(sessionId);
    transCommand.params.get(5).setDouble(modificationCount);
    
    transCommand.executeUpdate(context, database);
    // Clearing the id lets the next registrateModification begin a new transaction instead of
    // throwing.
    transactionId = 0;
  }

  /**
   * Writes one operation row for a change to rowId, binding the current transaction, and for a
   * delete also copies the deleted row's flagged values into the value log. The transaction id
   * comes from database.transaction(this); a new id is accepted only after registerTransaction has
   * reset the previous one.
   */
  public void registrateModification(TableDescriptor tableInfo, double rowId, AuditModification mod, double prevRowId)
      throws SQLException, InformException
  {
    if (!isAuditEnabled(tableInfo)) return;

    double transId = database.transaction(this).id();
    if(transactionId != transId )
    {
      // A different transaction while another is still registered is refused, so callers must call
      // registerTransaction between transactions. Example: id 100 open, a change arrives under
      // 101, and the exception is thrown.
      if(transactionId != 0) 
      {
        throw new InformException("Попытка регистрация транзакции без завершения предыдущей");
      }
      beginTime = DateTime.currentDateTime();
      transactionId = transId;
      modificationCount = 0;
      
    }
    // Counts every operation row of the transaction; registerTransaction stores this total in
    // MOD_COUNT.
    modificationCount++;
    
    // Deletes may target tables in another database, so they go to that database's batch; every
    // other operation uses the shared operationCommand.
    SqlCommandBatch operationCommand = (mod == AuditModification.DELETE) ? getDeleteOperationBatchCommand(tableInfo) : TableDataAudit.this.operationCommand;
    SqlBatchParamList params = operationCommand.addBatch(database, context);
    params.setDateTime(AUDIT_OP_TIME, DateTime.currentDateTime());
    params.setDoubleOrNull(AUDIT_USER_ID, userNodeId);
    params.setDoubleOrNull(AUDIT_REPL_NODE_ID, receivingId);

    params.setDouble(AUDIT_ID, Core.generateId());
    params.setDouble(TableDataAudit.AUDIT_TABLE_ID, tableInfo.getNodeId());
    params.setDouble(TableDataAudit.AUDIT_RECORD_ID, rowId);
    params.setInteger(TableDataAudit.AUDIT_OP_CODE, mod.toInt());
    params.setDoubleOrNull(AUDIT_PREV_RECORD_ID, prevRowId);
    params.setDouble(AUDIT_OWNER_ID, auditOwnerId);
    // Takes and clears the ids gathered by the registrateSet* calls, so they attach to this
    // operation row; null when nothing was gathered, stored as SQL null.
    String str = modifiedFieldsToString();
    if (str == null)
    {
      params.setNull(TableDataAudit.AUDIT_MODIFIED_FIELDS, SqlDataType.STRING);
    }
    else
    {
      params.setString(TableDataAudit.AUDIT_MODIFIED_FIELDS, str);
    }
    params.setDouble(TableDataAudit.AUDIT_TRANS_ID, transactionId);
    params.setDouble(TableDataAudit.AUDIT_SESSION_ID, sessionId);
    params.setDouble(TableDataAudit.AUDIT_EVENT_ID, auditEventId);
    params.setDoubleOrNull(AUDIT_REPLICA_ID, replicaId);

    operationCommand.flush(database, avoidBatch, context);
    // Runs after the operation row is queued; its inserts read the row's current values by
    // subquery, so they can only capture data while the row is still present.
    if (mod == AuditModification.DELETE)
    {
      registerDeleteDataAudit(tableInfo, rowId);
    }
  }

  /**
   * Writes an extra operation row when the effective user differs from the acting user: RECORD_ID
   * holds the effective user, PREV_RECORD_ID the acting user and TABLE_ID the fixed value 4. flush
   * calls it once per flush, only while a transaction is open.
   */
  private void registerEffectiveUser() throws SQLException, InformException
  {
    if (transactionId == 0) return;
    // No row when no effective user is set (0) or it equals the acting user.
    if (effectiveUserId == 0 || effectiveUserId == userNodeId) return;

    SqlBatchParamList params = operationCommand.addBatch(database, context);
    params.setDateTime(AUDIT_OP_TIME, DateTime.currentDateTime());
    params.setDoubleOrNull(AUDIT_USER_ID, userNodeId);
    params.setDoubleOrNull(AUDIT_REPL_NODE_ID, receivingId);

    params.setDouble(AUDIT_ID, Core.generateId());
    params.setDouble(TableDataAudit.AUDIT_TABLE_ID, 4.0);
    params.setDouble(TableDataAudit.AUDIT_RECORD_ID, effectiveUserId);
    params.setInteger(TableDataAudit.AUDIT_OP_CODE, AuditModification.EFFECTIVE_USER.toInt());
    params.setDoubleOrNull(AUDIT_PREV_RECORD_ID, userNodeId);
    params.setDouble(AUDIT_OWNER_ID, auditOwnerId);
    // Any field ids still gathered since the last operation row are written with this row and
    // cleared.
    String str = modifiedFieldsToString();
    if (str == null)
    {
      params.setNull(TableDataAudit.AUDIT_MODIFIED_FIELDS, SqlDataType.STRING);
    }
    else
    {
      params.setString(TableDataAudit.AUDIT_MODIFIED_FIELDS, str);
    }
    params.setDouble(TableDataAudit.AUDIT_TRANS_ID, transactionId);
    params.setDouble(TableDataAudit.AUDIT_SESSION_ID, sessionId);
    params.setDouble(TableDataAudit.AUDIT_EVENT_ID, auditEventId);
    params.setDoubleOrNull(AUDIT_REPLICA_ID, replicaId);

    operationCommand.flush(database, avoidBatch, context);
  }

  /**
   * Queues a value-log row with all four value columns null; callers then set one value column
   * through dataCommand.getParameters() before calling flush, so a null-value record needs no
   * further step.
   */
  private void internalAssignDataAuditFields(TableDescriptor tableInfo, double rowId, AuditModification mod, int fieldId)
      throws SQLException, InformException
  {
    SqlBatchParamList params = dataCommand.addBatch(database, context);
    params.setDouble(DATA_AUDIT_ID, Core.generateId());
    params.setDouble(DATA_AUDIT_TABLE_ID, tableInfo.getNodeId());
    params.setDouble(DATA_AUDIT_RECORD_ID, rowId);
    params.setInteger(DATA_AUDIT_FIELD_ID, fieldId);
    params.setInteger(DATA_AUDIT_OPERATION, mod.toInt());
    params.setDateTime(DATA_AUDIT_TIME, DateTime.currentDateTime());
    params.setDoubleOrNull(DATA_AUDIT_USER_ID, userNodeId);
    params.setNull(DATA_AUDIT_NUMBER_VALUE, SqlDataType.DOUBLE);
    params.setNull(DATA_AUDIT_STRING_VALUE, SqlDataType.STRING);
    params.setNull(DATA_AUDIT_DATE_VALUE, SqlDataType.DATE_TIME);
    params.setNull(DATA_AUDIT_UNICODE_VALUE, SqlDataType.STRING);
  }

  /**
   * Queues a value row and, for tables that save previous values, tracks fields being modified so
   * registerPrevDataAuditFields can back up their stored values before they change.
   */
  private void assignDataAuditFields(final TableDescriptor tableInfo, final double rowId,
      final AuditModification mod, final int fieldId) throws SQLException, InformException
  {
    if (tableInfo.isAuditSavePrev())
    {
      // Pending fields of another record or table are backed up first, so the set only ever refers
      // to one (table, record) pair.
      if (auditPrevFields != null && (auditPrevRecordId != rowId || tableInfo.getNodeId() != auditPrevTable.getNodeId()))
      {
        registerPrevDataAuditFields();
      }
      // Only MODIFY changes need a backup; appended rows have no earlier values.
      if (mod == AuditModification.MODIFY)
      {
        if (auditPrevFields == null)
        {
          auditPrevFields = new IntegerSet();
          auditPrevTable = tableInfo;
          auditPrevRecordId = rowId;
        }
        auditPrevFields.add(fieldId);
      }
    }

    internalAssignDataAuditFields(tableInfo, rowId, mod, fieldId);
  }

  /**
   * Records the id for the next operation row's FLDS column only; no value row is written.
   */
  public void registrateFieldChanged(int fieldId)
  {
    addModifiedField(fieldId);
  }

  /**
   * Gathers the field id and, when value audit applies to this field, writes a value row whose
   * value columns all stay null.
   */
  public void registrateSetNull(TableDescriptor tableInfo, double rowId, AuditModification mod, int fieldId)
      throws SQLException, InformException
  {
    addModifiedField(fieldId);
    FieldDescriptor field = tableInfo.getFieldDescriptor(fieldId);

    // Value rows are written when the whole table has data audit, or when audit is on and this
    // field is flagged for detail audit; a field id missing from the table leaves only the first
    // case.
    if (isDataAuditEnabled(tableInfo) || (isAuditEnabled(tableInfo) && field != null && field.isDetailAudit()))
    {
      assignDataAuditFields(tableInfo, rowId, mod, fieldId);

      dataCommand.flush(database, false, context);
    }
  }

  /**
   * Same condition as registrateSetNull; the number goes into NUM_VAL of the queued row before it
   * is flushed.
   */
  public void registrateSetNumber(TableDescriptor tableInfo, double rowId, AuditModification mod,
      int fieldId, double value) throws SQLException, InformException
  {
    addModifiedField(fieldId);
    FieldDescriptor field = tableInfo.getFieldDescriptor(fieldId);

    if (isDataAuditEnabled(tableInfo) || (isAuditEnabled(tableInfo) && field != null && field.isDetailAudit()))
    {
      assignDataAuditFields(tableInfo, rowId, mod, fieldId);

      dataCommand.getParameters().setDouble(DATA_AUDIT_NUMBER_VALUE, value);

      dataCommand.flush(database, false, context);
    }
  }

  /**
   * String values are cut to 4000 characters before binding, for example a 4500-character value
   * keeps its first 4000.
   */
  public void registrateSetString(TableDescriptor tableInfo, double rowId, AuditModification mod,
      int fieldId, String value) throws SQLException, InformException
  {
    addModifiedField(fieldId);
    FieldDescriptor field = tableInfo.getFieldDescriptor(fieldId);

    if (isDataAuditEnabled(tableInfo) || (isAuditEnabled(tableInfo) && field != null && field.isDetailAudit()))
    {
      assignDataAuditFields(tableInfo, rowId, mod, fieldId);

      dataCommand.getParameters().setString(DATA_AUDIT_STRING_VALUE, restrictLengthAuditStringValue(value));

      dataCommand.flush(database, false, context);
    }
  }

  /**
   * Unicode values go into UNICODE_VAL as given, with no length cut.
   */
  public void registrateSetUnicode(TableDescriptor tableInfo, double rowId, AuditModification mod,
      int fieldId, String value) throws SQLException, InformException
  {
    addModifiedField(fieldId);
    FieldDescriptor field = tableInfo.getFieldDescriptor(fieldId);

    if (isDataAuditEnabled(tableInfo) || (isAuditEnabled(tableInfo) && field != null && field.isDetailAudit()))
    {
      assignDataAuditFields(tableInfo, rowId, mod, fieldId);

      dataCommand.getParameters().setString(DATA_AUDIT_UNICODE_VALUE, value);

      dataCommand.flush(database, false, context);
    }
  }

  /**
   * The date-time, passed as a double, is bound into DT_VAL.
   */
  public void registrateSetDateTime(TableDescriptor tableInfo, double rowId, AuditModification mod,
      int fieldId, double value) throws SQLException, InformException
  {
    addModifiedField(fieldId);
    FieldDescriptor field = tableInfo.getFieldDescriptor(fieldId);
   
    if (isDataAuditEnabled(tableInfo) || (isAuditEnabled(tableInfo) && field != null && field.isDetailAudit()))
    {
      assignDataAuditFields(tableInfo, rowId, mod, fieldId);

      dataCommand.getParameters().setDateTime(DATA_AUDIT_DATE_VALUE, value);

      dataCommand.flush(database, false, context);
    }
  }

  /**
   * Writes a blob value row only for fields flagged isDetailAudit on an audited table; table-wide
   * data audit alone is not enough. The field id is still gathered for FLDS in every case.
   */
  public void registrateSetBlob(TableDescriptor tableInfo, double rowId, AuditModification mod, FieldDescriptor field, byte[] value)
      throws SQLException, InformException
  {
    addModifiedField(field.getId());

    if (isAuditEnabled(tableInfo) && field.isDetailAudit())
    {
      SqlBatchParamList params = blobCommand.addBatch(database, context);
      params.setDouble(DATA_AUDIT_ID, Core.generateId());
      params.setDouble(DATA_AUDIT_TABLE_ID, tableInfo.getNodeId());
      params.setDouble(DATA_AUDIT_RECORD_ID, rowId);
      params.setInteger(DATA_AUDIT_FIELD_ID, field.getId());
      params.setInteger(DATA_AUDIT_OPERATION, mod.toInt());
      params.setDateTime(DATA_AUDIT_TIME, DateTime.currentDateTime());
      params.setDoubleOrNull(DATA_AUDIT_USER_ID, userNodeId);
      params.setBlob(DATA_AUDIT_BLOB_VALUE, value);

      dataCommand.flush(database, false, context);
    }
  }
  
  /**
   * Derives the operation from the row's flags, logs values of changed fields where allowed, then
   * writes the operation row, which picks up all field ids gathered by those calls.
   */
  public void registrateRow(Row row) throws SQLException, InformException
  {
    TableDescriptor tableInfo = row.getTableDescriptor();
    if (!isAuditEnabled(tableInfo)) return;
    
    final AuditModification op;
    // A row that is both new and marked for deletion was never stored, so nothing is logged for
    // it.
    if (row.isToBeDeleted())
    {
      if (row.isNew()) return;
      op = AuditModification.DELETE;
    }
    else if (row.isModified())
    {
      op = AuditModification.MODIFY;
    }
    else if (row.isNew())
    {
      op = AuditModification.APPEND;
    }
    else
    {
      return;
    }

    // Deletes log no field values here; registrateModification copies flagged values through
    // registerDeleteDataAudit instead.
    if (op != AuditModification.DELETE)
    {
      boolean dataAudit = isDataAuditEnabled(tableInfo);
      final Iterator<FieldDescriptor> it = row.getChangedFieldsIterator();
      
      while (it.hasNext())
      {
        final FieldDescriptor f = it.next();
        // Without table-wide data audit each branch only gathers the field id; with it, the
        // type-specific setter gathers the id and writes the value row.
        if (row.getNullFlag(f.getIndex()) == true)
        {
          if (dataAudit)
          {
            registrateSetNull(tableInfo, row.getId(), op, f.getId());
          }
          else
          {
            addModifiedField(f.getId());
          }
        }
        else
        {
          switch (f.getType())
          {
            case FLOAT:
            case INTEGER:
            case INTERVAL:
            case METATREE_NODE:
            case PRIMARY_KEY:
            case DIRECTORY:
            case BOOLEAN:
              if (dataAudit)
              {
                registrateSetNumber(tableInfo, row.getId(), op, f.getId(), row.getNumeric(f.getIndex()));
              }
              else
              {
                addModifiedField(f.getId());
              }
              break;
            case DATE_TIME:
              if (dataAudit)
              {
                registrateSetDateTime(tableInfo, row.getId(), op, f.getId(), row.getNumeric(f.getIndex()));
              }
              else
              {
                addModifiedField(f.getId());
              }
              break;
            // BIG_NUMBER values are stored as strings, so they take the string path and its
            // 4000-character cut.
            case BIG_NUMBER:
            case STRING:
              if (dataAudit)
              {
                registrateSetString(tableInfo, row.getId(), op, f.getId(), (String) row.getComplex(f.getIndex()));
              }
              else
              {
                addModifiedField(f.getId());
              }
              break;
            case UNICODE:
              if (dataAudit)
              {
                registrateSetUnicode(tableInfo, row.getId(), op, f.getId(), (String) row.getComplex(f.getIndex()));
              }
              else
              {
                addModifiedField(f.getId());
              }
              break;
            case BLOB:
              if (dataAudit)
              {
                Object obj = row.getComplex(f.getIndex());
                // Only a BinaryObject value is logged; any other object skips both the blob row
                // and the field id.
                if (obj instanceof BinaryObject)
                {
                  registrateSetBlob(tableInfo, row.getId(), op, f, ((BinaryObject) obj).toByteArray());
                }
              }
              else
              {
                addModifiedField(f.getId());
              }
              break;
          }
        }
      }
    }
    registrateModification(tableInfo, row.getId(), op);
  }
  
  /**
   * Like registrateRow, but with table-wide data audit it logs every field of the table, not only
   * the changed ones; without it no field ids are gathered here, so FLDS only holds ids added
   * earlier.
   */
  public void registrateAllFieldsRow(Row row) throws SQLException, InformException
  {
    TableDescriptor tableInfo = row.getTableDescriptor();
    if (!isAuditEnabled(tableInfo)) return;
    
    final AuditModification op;
    if (row.isToBeDeleted())
    {
      if (row.isNew()) return;
      op = AuditModification.DELETE;
    }
    else if (row.isModified())
    {
      op = AuditModification.MODIFY;
    }
    else if (row.isNew())
    {
      op = AuditModification.APPEND;
    }
    else
    {
      return;
    }

    if (op != AuditModification.DELETE)
    {
      // Each setter also gathers its field id, so FLDS of the resulting operation row lists all
      // fields with a logged value.
      if(isDataAuditEnabled(tableInfo))
      {
        for (FieldDescriptor f : tableInfo.getFields())
        {
          if (row.getNullFlag(f.getIndex()) == true)
          {
            registrateSetNull(tableInfo, row.getId(), op, f.getId());
          }
          else
          {
            switch (f.getType())
            {
              case FLOAT:
              case INTEGER:
              case INTERVAL:
              case METATREE_NODE:
              case PRIMARY_KEY:
              case DIRECTORY:
              case BOOLEAN:
                registrateSetNumber(tableInfo, row.getId(), op, f.getId(), row.getNumeric(f.getIndex()));
                break;
              case DATE_TIME:
                registrateSetDateTime(tableInfo, row.getId(), op, f.getId(), row.getNumeric(f.getIndex()));
                break;
              case BIG_NUMBER:
              case STRING:
                registrateSetString(tableInfo, row.getId(), op, f.getId(), (String) row.getComplex(f.getIndex()));
                break;
              case UNICODE:
                registrateSetUnicode(tableInfo, row.getId(), op, f.getId(), (String) row.getComplex(f.getIndex()));
                break;
              case BLOB:
                Object obj = row.getComplex(f.getIndex());
                if (obj instanceof BinaryObject)
                {
                  registrateSetBlob(tableInfo, row.getId(), op, f, ((BinaryObject) obj).toByteArray());
                }
                break;
            }
          }
        }
      }
    }
    registrateModification(tableInfo, row.getId(), op);
  }

  /**
   * Affects USER_ID of rows written afterwards and the comparison in registerEffectiveUser.
   */
  public void setUserID(double userNodeId)
  {
    this.userNodeId = userNodeId;
  }

  /**
   * Passing true turns batching on by clearing avoidBatch; passing false sets it again.
   */
  public void setBatchMode(boolean mode)
  {
    this.avoidBatch = !mode;
  }

  /**
   * Pushes everything still queued, in a fixed order: backups of pending previous values, the
   * effective-user row, the shared operation batch, per-database delete batches, then value and
   * blob batches. With audit off the commands are null and it returns at once.
   */
  public void flush() throws SQLException
  {
    if (database == null || operationCommand == null || dataCommand == null || blobCommand == null)
      return;

    // Backups have to be queued before dataCommand is executed below, or they would stay in the
    // batch.
    if (auditPrevFields != null)
    {
      registerPrevDataAuditFields();
    }
    
    registerEffectiveUser();

    operationCommand.execute(database, context);
    if (deleteOperationBatchCommands != null)
    {
      for (DeleteOperationBatchCommand batchCommand : deleteOperationBatchCommands)
      {
        batchCommand.execute(database, context);
      }
    }
    dataCommand.execute(database, context);
    blobCommand.execute(database, context);
  }

  /**
   * Column names of the operation log. The owner id is bound to MASTER_TABLE_ID and the replica id
   * to MASTER_RECORD_ID.
   */
  public static final String AUDIT_ID_NAME = "ID";
  public static final String AUDIT_TABLE_ID_NAME = "TABLE_ID";
  public static final String AUDIT_RECORD_ID_NAME = "RECORD_ID";
  public static final String AUDIT_OP_CODE_NAME = "OP_CODE";
  public static final String AUDIT_OP_TIME_NAME = "OP_TIME";
  public static final String AUDIT_USER_ID_NAME = "USER_ID";
  public static final String AUDIT_REPL_NODE_ID_NAME = "REPL_NODE_ID";
  public static final String AUDIT_PREV_RECORD_ID_NAME = "PREV_RECORD_ID";
  public static final String AUDIT_OWNER_ID_NAME = "MASTER_TABLE_ID";
  public static final String AUDIT_REPLICA_ID_NAME = "MASTER_RECORD_ID";
  public static final String AUDIT_MODIFIED_FIELDS_NAME = "FLDS";
  public static final String AUDIT_TRANS_ID_NAME = "TRANS_ID";
  public static final String AUDIT_SESSION_ID_NAME = "SESSION_ID";
  public static final String AUDIT_EVENT_ID_NAME = "EVENT_ID";

  /**
   * Comma-separated column list in the order of the AUDIT_* positions, ending with
   * MASTER_RECORD_ID at position 13.
   */
  private static final String AUDIT_FIELDS = AUDIT_ID_NAME + ',' + AUDIT_TABLE_ID_NAME + ',' + AUDIT_RECORD_ID_NAME + ',' + AUDIT_OP_CODE_NAME
      + ',' + AUDIT_OP_TIME_NAME + ',' + AUDIT_USER_ID_NAME + ',' + AUDIT_REPL_NODE_ID_NAME + ',' + AUDIT_PREV_RECORD_ID_NAME + ','
      + AUDIT_OWNER_ID_NAME + ',' + AUDIT_MODIFIED_FIELDS_NAME + ',' + AUDIT_TRANS_ID_NAME + ',' + AUDIT_SESSION_ID_NAME + ','
      + AUDIT_EVENT_ID_NAME + ',' + AUDIT_REPLICA_ID_NAME;

  /**
   * Column descriptors for the operation-log table; their index arguments equal the AUDIT_*
   * positions, and FLDS is a 4000-character string.
   */
  private static final FieldDescriptor AUDIT_TABLE_ID_FIELD = new FieldDescriptor(1, AUDIT_TABLE_ID_NAME, DataType.METATREE_NODE, 0, true);
  private static final FieldDescriptor AUDIT_RECORD_ID_FIELD = new FieldDescriptor(2, AUDIT_RECORD_ID_NAME, DataType.DIRECTORY, 0, true);
  private static final FieldDescriptor AUDIT_OP_CODE_FIELD = new FieldDescriptor(3, AUDIT_OP_CODE_NAME, DataType.INTEGER, 0, true);
  private static final FieldDescriptor AUDIT_OP_TIME_FIELD = new FieldDescriptor(4, AUDIT_OP_TIME_NAME, DataType.DATE_TIME, 0, true);
  private static final FieldDescriptor AUDIT_USER_ID_FIELD = new FieldDescriptor(5, AUDIT_USER_ID_NAME, DataType.METATREE_NODE, 0, true);
  private static final FieldDescriptor AUDIT_REPL_NODE_ID_FIELD = new FieldDescriptor(6, AUDIT_REPL_NODE_ID_NAME, DataType.METATREE_NODE, 0, true);
  private static final FieldDescriptor AUDIT_PREV_RECORD_ID_FIELD = new FieldDescriptor(7, AUDIT_PREV_RECORD_ID_NAME, DataType.DIRECTORY, 0, true);
  private static final FieldDescriptor AUDIT_OWNER_ID_FIELD = new FieldDescriptor(8, AUDIT_OWNER_ID_NAME, DataType.METATREE_NODE, 0, true);
  private static final FieldDescriptor AUDIT_REPLICA_ID_FIELD = new FieldDescriptor(13, AUDIT_REPLICA_ID_NAME, DataType.DIRECTORY, 0, true);
  private static final FieldDescriptor AUDIT_MODIFIED_FIELDS_FIELD = new FieldDescriptor(9, AUDIT_MODIFIED_FIELDS_NAME, DataType.STRING, 4000, true);
  private static final FieldDescriptor AUDIT_TRANS_ID_FIELD = new FieldDescriptor(10, TableDataAudit.AUDIT_TRANS_ID_NAME, DataType.DIRECTORY, 0, true);
  private static final FieldDescriptor AUDIT_SESSION_ID_FIELD = new FieldDescriptor(11, TableDataAudit.AUDIT_SESSION_ID_NAME, DataType.DIRECTORY, 0, true);
  private static final FieldDescriptor AUDIT_EVENT_ID_FIELD = new FieldDescriptor(12, AUDIT_EVENT_ID_NAME, DataType.DIRECTORY, 0, true);

  /**
   * Lists every operation-log column except ID; the replica descriptor (index 13) sits ninth, so
   * array order differs from index order.
   */
  private static final FieldDescriptor[] AUDIT_FIELD_DESCRIPTORS = { 
    AUDIT_TABLE_ID_FIELD, 
    AUDIT_RECORD_ID_FIELD, 
    AUDIT_OP_CODE_FIELD, 
    AUDIT_OP_TIME_FIELD, 
    AUDIT_USER_ID_FIELD, 
    AUDIT_REPL_NODE_ID_FIELD, 
    AUDIT_PREV_RECORD_ID_FIELD, 
    AUDIT_OWNER_ID_FIELD,
    AUDIT_REPLICA_ID_FIELD,
    AUDIT_MODIFIED_FIELDS_FIELD,
    AUDIT_TRANS_ID_FIELD,
    AUDIT_SESSION_ID_FIELD,
    AUDIT_EVENT_ID_FIELD };

  /**
   * Key columns of the three operation-log indexes, in index key order: table/time/node,
   * record/table/time and transaction/table/op code.
   */
  private static final FieldDescriptor[] AUDIT_3COL_INDEX_FIELD_DESCRIPTORS = { 
    AUDIT_TABLE_ID_FIELD, 
    AUDIT_OP_TIME_FIELD, 
    AUDIT_REPL_NODE_ID_FIELD };

  private static final FieldDescriptor[] AUDIT_RTOP_INDEX_FIELD_DESCRIPTORS = { 
    AUDIT_RECORD_ID_FIELD, 
    AUDIT_TABLE_ID_FIELD, 
    AUDIT_OP_TIME_FIELD };
  
  private static final FieldDescriptor[] AUDIT_TRNS_INDEX_FIELD_DESCRIPTORS = {
    AUDIT_TRANS_ID_FIELD,
    AUDIT_TABLE_ID_FIELD,
    AUDIT_OP_CODE_FIELD
  };

  /**
   * Column names shared by the value and blob logs; OP_CODE and OP_TIME reuse the operation-log
   * names.
   */
  private static final String DATA_AUDIT_ID_NAME = "ID";
  private static final String DATA_AUDIT_TABLE_ID_NAME = "TABLE_ID";
  private static final String DATA_AUDIT_RECORD_ID_NAME = "RECORD_ID";
  private static final String DATA_AUDIT_FIELD_ID_NAME = "FIELD_ID";
  private static final String DATA_AUDIT_OPERATION_NAME = "OP_CODE";
  private static final String DATA_AUDIT_TIME_NAME = "OP_TIME";
  private static final String DATA_AUDIT_USER_ID_NAME = "USER_ID";
  private static final String DATA_AUDIT_NUMBER_VALUE_NAME = "NUM_VAL";
  private static final String DATA_AUDIT_STRING_VALUE_NAME = "STR_VAL";
  private static final String DATA_AUDIT_DATE_VALUE_NAME = "DT_VAL";
  private static final String DATA_AUDIT_UNICODE_VALUE_NAME = "UNICODE_VAL";
  private static final String DATA_AUDIT_BLOB_VALUE_NAME = "BLOB_VAL";

  private static final String DATA_AUDIT_FIELDS = DATA_AUDIT_ID_NAME + ',' + DATA_AUDIT_TABLE_ID_NAME + ',' 
      + DATA_AUDIT_RECORD_ID_NAME + ',' + DATA_AUDIT_FIELD_ID_NAME + ',' + DATA_AUDIT_OPERATION_NAME + ','  
      + DATA_AUDIT_TIME_NAME + ',' + DATA_AUDIT_USER_ID_NAME + ',' + DATA_AUDIT_NUMBER_VALUE_NAME + ',' 
      + DATA_AUDIT_STRING_VALUE_NAME + ',' + DATA_AUDIT_DATE_VALUE_NAME + ',' + DATA_AUDIT_UNICODE_VALUE_NAME;
  
  /**
   * Select list used to read logged history in registerPrevDataAuditFields; its one-based
   * positions are the PREV_DA_* constants.
   */
  private static final String DATA_AUDIT_PREV_FIELDS = DATA_AUDIT_FIELD_ID_NAME + ',' 
      + DATA_AUDIT_NUMBER_VALUE_NAME + ',' + DATA_AUDIT_STRING_VALUE_NAME + ','
      + DATA_AUDIT_DATE_VALUE_NAME + ',' + DATA_AUDIT_UNICODE_VALUE_NAME;

  /**
   * Must equal the 11 names in DATA_AUDIT_FIELDS and the 11 placeholders of the value insert.
   */
  private static final int DATA_AUDIT_FIELD_COUNT = 11;

  private static final String BLOB_AUDIT_FIELDS = DATA_AUDIT_ID_NAME + ',' + DATA_AUDIT_TABLE_ID_NAME + ',' 
      + DATA_AUDIT_RECORD_ID_NAME + ',' + DATA_AUDIT_FIELD_ID_NAME + ',' + DATA_AUDIT_OPERATION_NAME + ','  
      + DATA_AUDIT_TIME_NAME + ',' + DATA_AUDIT_USER_ID_NAME + ',' + DATA_AUDIT_BLOB_VALUE_NAME;
  
  /**
   * Must equal the 8 names in BLOB_AUDIT_FIELDS and the 8 placeholders of the blob insert.
   */
  private static final int BLOB_AUDIT_FIELD_COUNT = 8;

  /**
   * One-based result positions in the DATA_AUDIT_PREV_FIELDS select: FIELD_ID is column 1, NUM_VAL
   * 2, STR_VAL 3, DT_VAL 4 and UNICODE_VAL 5.
   */
  static private final int PREV_DA_FIELD_ID = 1;
  static private final int PREV_DA_NUMBER = 2;
  static private final int PREV_DA_STRING = 3;
  static private final int PREV_DA_DATE = 4;
  static private final int PREV_DA_UNICODE = 5;

  /**
   * Shared by the truncation below and the declared length of the STR_VAL column, so a value cut
   * here always fits that column.
   */
  static private final int DATA_AUDIT_STRING_VALUE_MAXLENGTH = 4000;

  /**
   * Обрезаем строку до длины, достаточной, чтобы вошла в поле аудита БД.
   */
  private static String restrictLengthAuditStringValue(String value)
  {
    // Null stays null, so the parameter is bound as SQL null; a 4001-character value comes back as
    // its first 4000 characters, and 4000 or fewer is returned as is.
    if(value == null) 
    { 
      return null; 
    }
    int len = value.length(); 
    if(len <= DATA_AUDIT_STRING_VALUE_MAXLENGTH)
    {
      return value; 
    }
    return value.substring(0, DATA_AUDIT_STRING_VALUE_MAXLENGTH);
  }

  /**
   * Value-log column descriptors; their indices are the DATA_AUDIT_* parameter positions, so the
   * blob descriptor below shares index 7 with NUM_VAL.
   */
  public static final FieldDescriptor DATA_AUDIT_TABLE_ID_FIELD = new FieldDescriptor(DATA_AUDIT_TABLE_ID, DATA_AUDIT_TABLE_ID_NAME,
      DataType.METATREE_NODE, 0, true);
  public static final FieldDescriptor DATA_AUDIT_RECORD_ID_FIELD = new FieldDescriptor(DATA_AUDIT_RECORD_ID, DATA_AUDIT_RECORD_ID_NAME,
      DataType.DIRECTORY, 0, true);
  public static final FieldDescriptor DATA_AUDIT_FIELD_ID_FIELD = new FieldDescriptor(DATA_AUDIT_FIELD_ID, DATA_AUDIT_FIELD_ID_NAME, DataType.INTEGER, 0,
      true);
  private static final FieldDescriptor DATA_AUDIT_OPERATION_FIELD = new FieldDescriptor(DATA_AUDIT_OPERATION, DATA_AUDIT_OPERATION_NAME, DataType.INTEGER, 0,
      true);
  public static final FieldDescriptor DATA_AUDIT_TIME_FIELD = new FieldDescriptor(DATA_AUDIT_TIME, DATA_AUDIT_TIME_NAME, DataType.DATE_TIME, 0, true);
  public static final FieldDescriptor DATA_AUDIT_USER_ID_FIELD = new FieldDescriptor(DATA_AUDIT_USER_ID, DATA_AUDIT_USER_ID_NAME,
      DataType.METATREE_NODE, 0, true);
  public static final FieldDescriptor DATA_AUDIT_NUMBER_VALUE_FIELD = new FieldDescriptor(DATA_AUDIT_NUMBER_VALUE, DATA_AUDIT_NUMBER_VALUE_NAME,
      DataType.FLOAT, 0, true);
  private static final FieldDescriptor DATA_AUDIT_STRING_VALUE_FIELD = new FieldDescriptor(DATA_AUDIT_STRING_VALUE, DATA_AUDIT_STRING_VALUE_NAME, DataType.STRING,
      DATA_AUDIT_STRING_VALUE_MAXLENGTH, true);
  private static final FieldDescriptor DATA_AUDIT_DATE_VALUE_FIELD = new FieldDescriptor(DATA_AUDIT_DATE_VALUE, DATA_AUDIT_DATE_VALUE_NAME,
      DataType.DATE_TIME, 0, true);
  private static final FieldDescriptor DATA_AUDIT_UNICODE_VALUE_FIELD = new FieldDescriptor(DATA_AUDIT_UNICODE_VALUE, DATA_AUDIT_UNICODE_VALUE_NAME,
      DataType.UNICODE, 1000, true);

  public static final FieldDescriptor DATA_AUDIT_BLOB_VALUE_FIELD = new FieldDescriptor(DATA_AUDIT_BLOB_VALUE, DATA_AUDIT_BLOB_VALUE_NAME,
      DataType.BLOB, 0, true);

  /**
   * All value-log columns except ID, used when the value table is described.
   */
  private static final FieldDescriptor[] DATA_AUDIT_FIELD_DESCRIPTORS = { 
    DATA_AUDIT_TABLE_ID_FIELD, 
    DATA_AUDIT_RECORD_ID_FIELD,
    DATA_AUDIT_FIELD_ID_FIELD,
    DATA_AUDIT_OPERATION_FIELD,
    DATA_AUDIT_TIME_FIELD,
    DATA_AUDIT_USER_ID_FIELD,
    DATA_AUDIT_NUMBER_VALUE_FIELD,
    DATA_AUDIT_STRING_VALUE_FIELD,
    DATA_AUDIT_DATE_VALUE_FIELD,
    DATA_AUDIT_UNICODE_VALUE_FIELD 
  };

  /**
   * Key columns of the value-log index: table, record, time, field.
   */
  private static final FieldDescriptor[] DATA_AUDIT_INDEX_FIELD_DESCRIPTORS = { 
    DATA_AUDIT_TABLE_ID_FIELD, 
    DATA_AUDIT_RECORD_ID_FIELD, 
    DATA_AUDIT_TIME_FIELD,
    DATA_AUDIT_FIELD_ID_FIELD 
  };

  public static final String TRANS_AUDIT_ID_NAME = "ID";
  public static final String TRANS_AUDIT_BEGIN_NAME = "T_BEG";
  public static final String TRANS_AUDIT_END_NAME = "T_END";
  public static final String TRANS_AUDIT_REPL_NODE_ID_NAME = "REPL_NODE_ID";
  public static final String TRANS_AUDIT_SESSION_ID_NAME = "SESSION_ID";
  public static final String TRANS_AUDIT_MOD_COUNT_NAME = "MOD_COUNT";
  
  /**
   * The transaction id column is typed PRIMARY_KEY and is left out of
   * TRANS_AUDIT_FIELD_DESCRIPTORS but is the last key column of the index.
   */
  private static final FieldDescriptor TRANS_AUDIT_ID_FIELD = new FieldDescriptor(TableDataAudit.TRANS_AUDIT_ID, TableDataAudit.TRANS_AUDIT_ID_NAME, DataType.PRIMARY_KEY, 0,
          true);
  public static final FieldDescriptor TRANS_AUDIT_BEGIN_FIELD = new FieldDescriptor(TableDataAudit.TRANS_AUDIT_BEGIN, TRANS_AUDIT_BEGIN_NAME, DataType.DATE_TIME, 0,
          true);
  public static final FieldDescriptor TRANS_AUDIT_END_FIELD = new FieldDescriptor(TRANS_AUDIT_END, TRANS_AUDIT_END_NAME, DataType.DATE_TIME, 0, true);
  public static final FieldDescriptor TRANS_AUDIT_REPL_NODE_ID_FIELD = new FieldDescriptor(TRANS_AUDIT_REPL_NODE_ID, TRANS_AUDIT_REPL_NODE_ID_NAME,
          DataType.DIRECTORY, 0, true);
  public static final FieldDescriptor TRANS_AUDIT_SESSION_ID_FIELD = new FieldDescriptor(TRANS_AUDIT_SESSION_ID, TRANS_AUDIT_SESSION_ID_NAME,
          DataType.DIRECTORY, 0, true);
  public static final FieldDescriptor TRANS_AUDIT_MOD_COUNT_FIELD = new FieldDescriptor(TRANS_AUDIT_MOD_COUNT, TRANS_AUDIT_MOD_COUNT_NAME,
          DataType.INTEGER, 0, true);
  /**
   * Column list of the transaction insert; its order is the parameter order registerTransaction
   * binds through literals 0..5.
   */
  private static final String TRANS_AUDIT_FIELDS = TableDataAudit.TRANS_AUDIT_ID_NAME + ',' + TableDataAudit.TRANS_AUDIT_BEGIN_NAME + ',' + TRANS_AUDIT_END_NAME + ',' 
          + TRANS_AUDIT_REPL_NODE_ID_NAME + ',' + TRANS_AUDIT_SESSION_ID_NAME + ',' + TRANS_AUDIT_MOD_COUNT_NAME;
  
  private static final FieldDescriptor[] TRANS_AUDIT_FIELD_DESCRIPTORS = {
    TRANS_AUDIT_BEGIN_FIELD, 
    TRANS_AUDIT_END_FIELD, 
    TRANS_AUDIT_REPL_NODE_ID_FIELD, 
    TRANS_AUDIT_SESSION_ID_FIELD,
    TRANS_AUDIT_MOD_COUNT_FIELD
  };
  
  private static final FieldDescriptor[] TRANS_AUDIT_INDEX_FIELD_DESCRIPTORS = { 
    TRANS_AUDIT_END_FIELD, 
    TRANS_AUDIT_BEGIN_FIELD, 
    TRANS_AUDIT_REPL_NODE_ID_FIELD,
    TRANS_AUDIT_ID_FIELD
  };
  
  /**
   * Descriptors of the four log tables, built on first request by the getters below and then
   * reused.
   */
  private static TableDescriptor systemChangelog;
  private static TableDescriptor systemChangelogVal;
  private static TableDescriptor systemChangelogBlob;
  private static TableDescriptor systemTransChangelog;

  /**
   * Builds the operation-log descriptor with its three indexes numbered 0 to 2, caches it and
   * returns the cached one on later calls.
   */
  public static TableDescriptor getSystemChangelogDescriptor()
  {
    TableDescriptor changelog = systemChangelog;
    if (changelog == null)
    {
      changelog = new TableDescriptor(CHANGE_LOG_TABLE_NAME, TableDescriptor.Kind.INTERNAL, AUDIT_FIELD_DESCRIPTORS);
      changelog.addIndex(new IndexDescriptor(0, CHANGE_LOG_TABLE_NAME + "_3COL", AUDIT_3COL_INDEX_FIELD_DESCRIPTORS));
      changelog.addIndex(new IndexDescriptor(1, CHANGE_LOG_TABLE_NAME + "_RTOP", AUDIT_RTOP_INDEX_FIELD_DESCRIPTORS));
      changelog.addIndex(new IndexDescriptor(2, CHANGE_LOG_TABLE_NAME + "_TRNS", AUDIT_TRNS_INDEX_FIELD_DESCRIPTORS));
      systemChangelog = changelog;
    }
    return changelog;
  }
  
  /**
   * Builds and caches the transaction-log descriptor with one index keyed end time, begin time,
   * receiving node, id.
   */
  public static TableDescriptor getSystemTransChangelogDescriptor()
  {
    TableDescriptor changelog = systemTransChangelog;
    if (changelog == null)
    {
      changelog = new TableDescriptor(TRANS_CHANGE_LOG_TABLE_NAME, TableDescriptor.Kind.INTERNAL, TRANS_AUDIT_FIELD_DESCRIPTORS);
      changelog.addIndex(new IndexDescriptor(0, TRANS_CHANGE_LOG_TABLE_NAME + "_I1", TRANS_AUDIT_INDEX_FIELD_DESCRIPTORS));
      systemTransChangelog = changelog;
    }
    return changelog;
  }

  /**
   * Builds and caches the value-log descriptor with its single index.
   */
  public static TableDescriptor getSystemChangelogValDescriptor()
  {
    TableDescriptor changelog = systemChangelogVal;
    if (changelog == null)
    {
      changelog = new TableDescriptor(VALUE_CHANGE_LOG_TABLE_NAME, TableDescriptor.Kind.INTERNAL, DATA_AUDIT_FIELD_DESCRIPTORS);
      changelog.addIndex(new IndexDescriptor(0, VALUE_CHANGE_LOG_TABLE_NAME + "_I1", DATA_AUDIT_INDEX_FIELD_DESCRIPTORS));
      systemChangelogVal = changelog;
    }
    return changelog;
  }

  /**
   * The blob log reuses the value-log descriptors but swaps the four value columns for BLOB_VAL;
   * its index name comes from the descriptor's raw name, not the constant.
   */
  public static TableDescriptor getSystemChangelogBlobDescriptor()
  {
    TableDescriptor changelog = systemChangelogBlob;
    if (changelog == null)
    {
      changelog = new TableDescriptor(BLOB_CHANGE_LOG_TABLE_NAME, TableDescriptor.Kind.INTERNAL, new FieldDescriptor[] 
      { 
        DATA_AUDIT_TABLE_ID_FIELD,
        DATA_AUDIT_RECORD_ID_FIELD,
        DATA_AUDIT_FIELD_ID_FIELD,
        DATA_AUDIT_OPERATION_FIELD,
        DATA_AUDIT_TIME_FIELD,
        DATA_AUDIT_USER_ID_FIELD,
        DATA_AUDIT_BLOB_VALUE_FIELD 
      });
      changelog.addIndex(new IndexDescriptor(0, changelog.getRawName() + "_I1", new FieldDescriptor[]
      {
        DATA_AUDIT_TABLE_ID_FIELD,
        DATA_AUDIT_RECORD_ID_FIELD,
        DATA_AUDIT_TIME_FIELD,
        DATA_AUDIT_FIELD_ID_FIELD
      }));
      systemChangelogBlob = changelog;
    }
    return changelog;
  }

  /**
   * Appends a condition with 3 or 4 placeholders, bound in order: table id, time from, time to,
   * and receiving id when nonzero. With backReceivingID 0 it yields PHX_CHANGELOG.TABLE_ID=? and
   * PHX_CHANGELOG.OP_TIME>=? and PHX_CHANGELOG.OP_TIME<=? and PHX_CHANGELOG.REPL_NODE_ID is null.
   */
  public static void dataSliceConditionSql(SqlStringBuilder sql, double backReceivingID)
  {
    sql.append(CHANGE_LOG_TABLE_NAME).append('.').append(AUDIT_TABLE_ID_NAME).append("=? and ");

    sql.append(CHANGE_LOG_TABLE_NAME).append('.').append(AUDIT_OP_TIME_NAME).append(">=? and ");
    sql.append(CHANGE_LOG_TABLE_NAME).append('.').append(AUDIT_OP_TIME_NAME).append("<=? and ");

    if (backReceivingID == 0)
    {
      sql.append(CHANGE_LOG_TABLE_NAME).append('.').append(AUDIT_REPL_NODE_ID_NAME).append(" is null");
    }
    else
    {
      // With a nonzero node, rows coming from that node are left out while rows with no node are
      // kept; the parentheses keep the or inside the and chain.
      sql.append('(').append(CHANGE_LOG_TABLE_NAME).append('.').append(AUDIT_REPL_NODE_ID_NAME).append("<>? or ");
      sql.append(CHANGE_LOG_TABLE_NAME).append('.').append(AUDIT_REPL_NODE_ID_NAME).append(" is null").append(')');
    }
  }

  /**
   * Appends an inner join of the physical operation-log table, aliased PHX_CHANGELOG so the
   * condition's qualified names resolve, followed by the slice condition.
   */
  public static void dataSliceSql(DatabaseConnection connection, SqlStringBuilder sql, double backReceivingID)
  {
    sql.append(" inner join ");
    DatabaseDescriptor database = connection.getDescriptor();
    database.appendAuditTableRawName(CHANGE_LOG_TABLE_NAME, sql.getBuilder());
    sql.append(' ').append(CHANGE_LOG_TABLE_NAME).append(" on ");
    dataSliceConditionSql(sql, backReceivingID);
  }

  /**
   * Turns the gathered ids into hexadecimal entries each followed by a semicolon, in the set's
   * iteration order; ids 10 and 255 give a;ff;. Clears the set so the next operation row starts
   * empty.
   */
  private String modifiedFieldsToString()
  {
    if (modifiedFields == null)
      return null;
    StringBuilder value = new StringBuilder();
    for (Cursor.Integer c : modifiedFields)
    {
      value.append(Integer.toHexString(c.value)).append(';');
    }
    modifiedFields = null;
    return value.toString();
  }

  /**
   * Creates the set lazily; adding an id already present leaves one entry.
   */
  private void addModifiedField(int id)
  {
    if (modifiedFields == null)
      modifiedFields = new IntegerSet();
    modifiedFields.add(id);
  }

  /**
   * For a deleted row, copies each field flagged isDeleteDataAudit into the value log with a
   * DELETE op code, one insert per field. Each value is read by a subquery from the audited table
   * by record id, so it must run while the row still exists.
   */
  private void registerDeleteDataAudit(TableDescriptor tableInfo, double rowId) throws SQLException
  {
    if (!tableInfo.hasDeleteDataAudit())
      return;

    final DatabaseDescriptor databaseInfo = database.getDescriptor();

    SqlCommand command = new SqlCommand();
    SqlParameter row = new SqlParameter(SqlDataType.DOUBLE).setDouble(rowId);
    // The same command is reused; from the second field on it is cleared first so SQL and
    // parameters do not pile up.
    boolean needClear = false;
    for (FieldDescriptor field : tableInfo.getFields())
    {
      if (!field.isDeleteDataAudit())
        continue;

      if (needClear)
        command.clear();
      command.sqlText.append("insert into ");
      databaseInfo.appendDetailAuditTableRawName(VALUE_CHANGE_LOG_TABLE_NAME, command.sqlText.getBuilder());
      command.sqlText.append(" (");
      switch (field.getType())
      {
        case FLOAT:
        case INTEGER:
        case INTERVAL:
        case METATREE_NODE:
        case DIRECTORY:
        case BOOLEAN:
          command.sqlText.append(NUMBER_DELETE_FIELDS);
          break;
        case DATE_TIME:
          command.sqlText.append(DATE_DELETE_FIELDS);
          break;
        case BIG_NUMBER:
        case STRING:
          command.sqlText.append(STRING_DELETE_FIELDS);
          break;
        case UNICODE:
          command.sqlText.append(UNICODE_DELETE_FIELDS);
          break;
        // continue applies to the for loop, so fields of other types, such as BLOB or PRIMARY_KEY,
        // are skipped with no insert.
        default:
          continue;
      }
      // Seven direct placeholders plus one in the subquery, eight values in all to fit the
      // eight-column lists; the subquery's record id is the last parameter.
      command.sqlText.append(")  values (?,?,?,?,?,?,?,(select ").append(field.getRawName()).append(" from ").appendFull(tableInfo).append(" where ")
          .append(tableInfo.getRecordIdField()).append("=?))");

      command.params.add(new SqlParameter().setDouble(Core.generateId()));
      command.params.add(new SqlParameter().setDouble(tableInfo.getNodeId()));
      command.params.add(new SqlParameter().setDouble(rowId));
      command.params.add(new SqlParameter().setInteger(field.getId()));
      command.params.add(new SqlParameter().setInteger(AuditModification.DELETE.toInt()));
      command.params.add(new SqlParameter().setDateTime(DateTime.currentDateTime()));
      // An acting user of 0 is written as a typed SQL null.
      if (userNodeId == 0)
      {
        command.params.add(new SqlParameter(SqlDataType.DOUBLE));
      }
      else
      {
        command.params.add(new SqlParameter().setDouble(userNodeId));
      }
      command.params.add(row);

      command.executeUpdate(context, database);
      needClear = true;
    }
  }

  /**
   * Backs up the stored values of auditPrevFields for auditPrevRecordId before they are
   * overwritten. Reads their current values, compares each with its newest logged value and writes
   * a BACKUP row only when no log exists or the two differ. The finally block clears the pending
   * set even on failure.
   */
  private void registerPrevDataAuditFields() throws SQLException
  {
    try
    {
      if (auditPrevFields.empty()) return;
      SqlParameterList prevFields = new SqlParameterList();
      SqlStringBuilder sql = new SqlStringBuilder();
      sql.append("select ");
      char sep = ' ';
      // Only numeric, boolean, date-time and string types are read; each gets a parameter whose id
      // is the field id, so the select columns and prevFields share the same order.
      for (Cursor.Integer fieldId : auditPrevFields)
      {
        FieldDescriptor field = auditPrevTable.getExistingFieldDescriptor(fieldId.value);
        SqlDataType type = field.getType().toSqlDataType(); 
        
        switch (type)
        {
          case DOUBLE:
          case INTEGER:
          case BOOLEAN:
            prevFields.add(new SqlParameter(SqlDataType.DOUBLE).setId(fieldId.value));
            break;
          case DATE_TIME:
          case STRING:
          case UNICODE:
            prevFields.add(new SqlParameter(type).setId(fieldId.value));
            break;
          default:
            continue;
        }
        sql.append(sep).append(" T.").append(field);
        sep = ',';
      }

      // When every pending field had another type nothing is selected and nothing is backed up.
      if (prevFields.isEmpty()) return;

      sql.append(" from ").appendFull(auditPrevTable);
      sql.append(" T where ").append('T').append('.').append(auditPrevTable.getRecordIdField()).append("=?");
      
      // The reads run on a separate read-only connection from the same descriptor, closed in the
      // outer finally.
      DatabaseConnection prev = database.getDescriptor().connect(null, "TableDataAudit");
      try
      {
        prev.markAsReadonly();
        PreparedStatement statement = prev.prepareStatement(sql.toString());
        try
        {
          statement.setDouble(1, auditPrevRecordId);
          ResultSet resultSet = statement.executeQuery(context);
          try
          {
            // If the record is not found no backup is written; the finally blocks still close the
            // result set, statement and connection, and the pending set is cleared.
            if (!resultSet.next()) return;
            int index = 0;

            // The result columns follow prevFields order, so the running index pairs each
            // parameter with its column; SQL nulls are kept as null parameters.
            for (SqlParameter param : prevFields)
            {
              switch (param.getType())
              {
                case DOUBLE:
                case INTEGER:
                case BOOLEAN:
                  index++;
                  double d = resultSet.getAsDouble(index);
                  if (resultSet.wasNull())
                  {
                    param.setNull();
                  }
                  else
                  {
                    param.setDouble(d);
                  }
                  break;
                case DATE_TIME:
                  index++;
                  d = resultSet.getAsDouble(index);
                  if (resultSet.wasNull())
                  {
                    param.setNull();
                  }
                  else
                  {
                    param.setDateTime(d);
                  }
                  break;
                case STRING:
                case UNICODE:
                  index++;
                  String s = resultSet.getString(index);
                  if (resultSet.wasNull())
                  {
                    param.setNull();
                  }
                  else
                  {
                    param.setString(s);
                  }
                  break;
                default:
                  index++;
              }
            }
          }
          finally
          {
            resultSet.close();
          }
        }
        finally
        {
          statement.close();
        }

        DatabaseDescriptor databaseInfo = database.getDescriptor();

        // Reads the logged history of these fields for the record, limited to op codes 0, 1 and 3
        // and sorted newest first, so the first row seen for a field is its latest logged value.
        sql = new SqlStringBuilder();
        sql.append("select ").append(DATA_AUDIT_PREV_FIELDS).append(" from ");
        databaseInfo.appendDetailAuditTableRawName(VALUE_CHANGE_LOG_TABLE_NAME, sql.getBuilder());
        sql.append(" T where ").append(TableDataAudit.DATA_AUDIT_RECORD_ID_NAME).append("=? and ");
        sql.append(TableDataAudit.DATA_AUDIT_OPERATION_NAME).append(" in (0, 1, 3) and ");
        sql.append(TableDataAudit.DATA_AUDIT_TABLE_ID_NAME).append("=? and ");
        sql.append(TableDataAudit.DATA_AUDIT_FIELD_ID_NAME);
        // A single field uses =?; for example three fields give in ( ?,?,?).
        if (prevFields.size() == 1)
        {
          sql.append("=?");
        }
        else
        {
          sql.append(" in (");
          sep = ' ';
          for (int i = 0; i < prevFields.size(); i++)
          {
            sql.append(sep).append('?');
            sep = ',';
          }
          sql.append(')');            
        }
        sql.append(" order by ").append(TableDataAudit.DATA_AUDIT_TIME_NAME).append(" desc");
        statement = prev.prepareStatement(sql.toString());
        try
        {
          int index = 0;
          statement.setDouble(++index, auditPrevRecordId);
          statement.setDouble(++index, auditPrevTable.getNodeId());
          // Binding order follows the query: record id, table id, then one field id per remaining
          // parameter.
          for (SqlParameter p : prevFields)
          {
            if(p == null) continue;
            statement.setInt(++index, p.getId());
          }
          ResultSet resultSet = statement.executeQuery(context);
          try
          {
            while(resultSet.next())
            {
              // Once every field has been matched no further history rows are needed.
              if(prevFields.isEmpty()) return;
              int fieldId = resultSet.getAsInteger(1);
              for (int i = 0; i < prevFields.size(); i++)
              {
                SqlParameter param = prevFields.get(i);
                if(param.getId() != fieldId) continue;
                // Removing the matched parameter means older history rows of the same field find
                // no match; example: stored 10, newest log 10, so no row; stored 10, newest log 7,
                // so a BACKUP row with 10.
                prevFields.remove(i);
                switch (param.getType())
                {
                  case DOUBLE:
                  case INTEGER:
                  case BOOLEAN:
                    double d = resultSet.getAsDouble(PREV_DA_NUMBER);
                    if(resultSet.wasNull())
                    {
                      // A null in both the log and the table counts as unchanged; a stored value
                      // against a logged null is backed up.
                      if(param.isNull())
                      {
                        break;
                      }
                      internalAssignDataAuditFields(auditPrevTable, auditPrevRecordId, AuditModification.BACKUP, fieldId);
                      dataCommand.getParameters().setDouble(DATA_AUDIT_NUMBER_VALUE, param.getDouble());
                      dataCommand.flush(database, false, context);
                    }
                    else if(param.isNull() || param.getDouble() != d)
                    {
                      internalAssignDataAuditFields(auditPrevTable, auditPrevRecordId, AuditModification.BACKUP, fieldId);
                      dataCommand.getParameters().setDouble(DATA_AUDIT_NUMBER_VALUE, param.getDouble());
                      dataCommand.flush(database, false, context);
                    }
                    break;
                  case DATE_TIME:
                    d = resultSet.getAsDouble(PREV_DA_DATE);
                    if(resultSet.wasNull())
                    {
                      if(param.isNull())
                      {
                        break;
                      }
                      internalAssignDataAuditFields(auditPrevTable, auditPrevRecordId, AuditModification.BACKUP, fieldId);
                      dataCommand.getParameters().setDateTime(DATA_AUDIT_DATE_VALUE, param.getDateTime());
                      dataCommand.flush(database, false, context);
                    }
                    else if(param.isNull() || param.getDouble() != d)
                    {
                      internalAssignDataAuditFields(auditPrevTable, auditPrevRecordId, AuditModification.BACKUP, fieldId);
                      dataCommand.getParameters().setDateTime(DATA_AUDIT_DATE_VALUE, param.getDateTime());
                      dataCommand.flush(database, false, context);
                    }
                    break;
                  case STRING:
                    String s = resultSet.getString(PREV_DA_STRING);
                    if(resultSet.wasNull())
                    {
                      if(param.isNull())
                      {
                        break;
                      }
                      internalAssignDataAuditFields(auditPrevTable, auditPrevRecordId, AuditModification.BACKUP, fieldId);
                      dataCommand.getParameters().setString(DATA_AUDIT_STRING_VALUE, restrictLengthAuditStringValue(param.getString()));
                      dataCommand.flush(database, false, context);
                    }
                    else if(param.isNull() || !s.equals(param.getString()))
                    {
                      internalAssignDataAuditFields(auditPrevTable, auditPrevRecordId, AuditModification.BACKUP, fieldId);
                      dataCommand.getParameters().setString(DATA_AUDIT_STRING_VALUE, restrictLengthAuditStringValue(param.getString()));
                      dataCommand.flush(database, false, context);
                    }
                    break;
                  case UNICODE:
                    s = resultSet.getString(PREV_DA_UNICODE);
                    if(resultSet.wasNull())
                    {
                      if(param.isNull())
                      {
                        break;
                      }
                      internalAssignDataAuditFields(auditPrevTable, auditPrevRecordId, AuditModification.BACKUP, fieldId);
                      dataCommand.getParameters().setUnicode(DATA_AUDIT_UNICODE_VALUE, param.getString());
                      dataCommand.flush(database, false, context);
                    }
                    else if(param.isNull() || !s.equals(param.getString()))
                    {
                      internalAssignDataAuditFields(auditPrevTable, auditPrevRecordId, AuditModification.BACKUP, fieldId);
                      dataCommand.getParameters().setUnicode(DATA_AUDIT_UNICODE_VALUE, param.getString());
                      dataCommand.flush(database, false, context);
                    }
                    break;
                }
                break;
              }
            }
          }
          finally
          {
            resultSet.close();
          }
        } 
        finally
        {
          statement.close();
        }
      }
      finally
      {
        prev.close();
      }

      // Fields still left had no logged history, so their current value, or null, is always
      // written as a BACKUP row. Example: string field 7 holding abc with no history yields one
      // row with STR_VAL abc.
      for (SqlParameter param : prevFields)
      {
        switch (param.getType())
        {
          case DOUBLE:
          case INTEGER:
          case BOOLEAN:
            if(param.isNull())
            {
              internalAssignDataAuditFields(auditPrevTable, auditPrevRecordId, AuditModification.BACKUP, param.getId());
              dataCommand.flush(database, false, context);
            }
            else
            {
              internalAssignDataAuditFields(auditPrevTable, auditPrevRecordId, AuditModification.BACKUP, param.getId());
              dataCommand.getParameters().setDouble(DATA_AUDIT_NUMBER_VALUE, param.getDouble());
              dataCommand.flush(database, false, context);
            }
            break;
          case DATE_TIME:
            if(param.isNull())
            {
              internalAssignDataAuditFields(auditPrevTable, auditPrevRecordId, AuditModification.BACKUP, param.getId());
              dataCommand.flush(database, false, context);
            }
            else
            {
              internalAssignDataAuditFields(auditPrevTable, auditPrevRecordId, AuditModification.BACKUP, param.getId());
              dataCommand.getParameters().setDateTime(DATA_AUDIT_DATE_VALUE, param.getDateTime());
              dataCommand.flush(database, false, context);
            }
            break;
          case STRING:
            if(param.isNull())
            {
              internalAssignDataAuditFields(auditPrevTable, auditPrevRecordId, AuditModification.BACKUP, param.getId());
              dataCommand.flush(database, false, context);
            }
            else
            {
              internalAssignDataAuditFields(auditPrevTable, auditPrevRecordId, AuditModification.BACKUP, param.getId());
              dataCommand.getParameters().setString(DATA_AUDIT_STRING_VALUE, restrictLengthAuditStringValue(param.getString()));
              dataCommand.flush(database, false, context);
            }
            break;
          case UNICODE:
            if(param.isNull())
            {
              internalAssignDataAuditFields(auditPrevTable, auditPrevRecordId, AuditModification.BACKUP, param.getId());
              dataCommand.flush(database, false, context);
            }
            else
            {
              internalAssignDataAuditFields(auditPrevTable, auditPrevRecordId, AuditModification.BACKUP, param.getId());
              dataCommand.getParameters().setUnicode(DATA_AUDIT_UNICODE_VALUE, param.getString());
              dataCommand.flush(database, false, context);
            }
            break;
        }
      }
    }
    finally
    {
      auditPrevFields = null;
    }
  }

  /**
   * Picks the operation batch for a delete: the shared one for tables in this database, else one
   * batch per foreign database id, created on first use and reused afterwards.
   */
  private SqlCommandBatch getDeleteOperationBatchCommand(TableDescriptor tableDescriptor)
  {
    final double tableDbId = tableDescriptor.getDbId();
    if (tableDbId == databaseId)
      return operationCommand;

    DatabaseDescriptor tableDatabase = tableDescriptor.getDatabaseDescriptor();

    // Таблица из другой корневой БД недопустима, если включена проверка каскадного удаления
    double rootId = database.getDescriptor().getEffectiveDatabaseId();
    double tableRootId = tableDatabase.getEffectiveDatabaseId();
    // With the cascading-delete check on, a table whose effective root database differs from this
    // connection's root is refused with an InformException naming the table.
    if(rootId != tableRootId && Ini.EnableCascadingDeleteCheck)
    {
      StringBuilder msg = new StringBuilder();
      msg.append("Подключение таблицы ");
      MtdEngine.appendNodeNameForLog(msg, tableDescriptor.getNodeId());
      msg.append(", из которой каскадно удаляются записи, не совместимо с подключением вышестоящей таблицы");
      throw new InformException(msg.toString());
    }
    
    if (deleteOperationBatchCommands == null)
    {
      deleteOperationBatchCommands = new DoubleHash<DeleteOperationBatchCommand>();
    }
    else
    {
      SqlCommandBatch commandBatch = deleteOperationBatchCommands.get(tableDbId);
      if (commandBatch != null)
        return commandBatch;
    }
    DeleteOperationBatchCommand commandBatch = new DeleteOperationBatchCommand(tableDbId);
    createOperationBatchCommand(commandBatch, tableDatabase);
    deleteOperationBatchCommands.add(commandBatch);
    return commandBatch;
  }
  
  /**
   * Sets the operation-log insert SQL on the given batch and returns it. The 14 columns must stay
   * in the order of the AUDIT_* positions, since callers bind by those numbers.
   */
  private static SqlCommandBatch createOperationBatchCommand(SqlCommandBatch operationCommandBatchCommand, DatabaseDescriptor databaseDescriptor)
  {
    StringBuilder sql = new StringBuilder();
    sql.append("insert into ");
    databaseDescriptor.appendAuditTableRawName(CHANGE_LOG_TABLE_NAME, sql);
    sql.append(" (").append(AUDIT_ID_NAME).append(',').append(AUDIT_TABLE_ID_NAME).append(',').append(AUDIT_RECORD_ID_NAME)
       .append(',').append(AUDIT_OP_CODE_NAME).append(',').append(AUDIT_OP_TIME_NAME).append(',').append(AUDIT_USER_ID_NAME)
       .append(',').append(AUDIT_REPL_NODE_ID_NAME).append(',').append(AUDIT_PREV_RECORD_ID_NAME)
       .append(',').append(AUDIT_OWNER_ID_NAME).append(',').append(AUDIT_MODIFIED_FIELDS_NAME)
       .append(',').append(AUDIT_TRANS_ID_NAME).append(',').append(AUDIT_SESSION_ID_NAME)
       .append(',').append(AUDIT_EVENT_ID_NAME).append(',').append(AUDIT_REPLICA_ID_NAME)
       
       .append(") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
    operationCommandBatchCommand.setSql(sql.toString(), AUDIT_FIELD_COUNT);
    return operationCommandBatchCommand;
  }

  /**
   * Column lists for the delete inserts: the seven common columns then the one value column
   * matching the field type, eight names for the eight values bound in registerDeleteDataAudit.
   */
  private static final String NUMBER_DELETE_FIELDS = DATA_AUDIT_ID_NAME + ',' + DATA_AUDIT_TABLE_ID_NAME + ',' + DATA_AUDIT_RECORD_ID_NAME + ','
      + DATA_AUDIT_FIELD_ID_NAME + ',' + DATA_AUDIT_OPERATION_NAME + ',' + DATA_AUDIT_TIME_NAME + ',' + DATA_AUDIT_USER_ID_NAME + ','
      + DATA_AUDIT_NUMBER_VALUE_NAME;
  private static final String STRING_DELETE_FIELDS = DATA_AUDIT_ID_NAME + ',' + DATA_AUDIT_TABLE_ID_NAME + ',' + DATA_AUDIT_RECORD_ID_NAME + ','
      + DATA_AUDIT_FIELD_ID_NAME + ',' + DATA_AUDIT_OPERATION_NAME + ',' + DATA_AUDIT_TIME_NAME + ',' + DATA_AUDIT_USER_ID_NAME + ','
      + DATA_AUDIT_STRING_VALUE_NAME;
  private static final String DATE_DELETE_FIELDS = DATA_AUDIT_ID_NAME + ',' + DATA_AUDIT_TABLE_ID_NAME + ',' + DATA_AUDIT_RECORD_ID_NAME + ','
      + DATA_AUDIT_FIELD_ID_NAME + ',' + DATA_AUDIT_OPERATION_NAME + ',' + DATA_AUDIT_TIME_NAME + ',' + DATA_AUDIT_USER_ID_NAME + ','
      + DATA_AUDIT_DATE_VALUE_NAME;
  private static final String UNICODE_DELETE_FIELDS = DATA_AUDIT_ID_NAME + ',' + DATA_AUDIT_TABLE_ID_NAME + ',' + DATA_AUDIT_RECORD_ID_NAME + ','
      + DATA_AUDIT_FIELD_ID_NAME + ',' + DATA_AUDIT_OPERATION_NAME + ',' + DATA_AUDIT_TIME_NAME + ',' + DATA_AUDIT_USER_ID_NAME + ','
      + DATA_AUDIT_UNICODE_VALUE_NAME;
}
