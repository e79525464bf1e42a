/*
 * Queues rows for deletion, given either as a numeric row id or as a tagged composite key, and
 * deletes them with batched SQL per table. Before the final delete, rows owned through table links
 * are found and deleted recursively, and linked element records are followed. Incoming references
 * to the deleted rows are checked, and the check either throws on the first hit or collects every
 * violation into a tree for a report. Callers queue rows with deleteRow or checkDeleteRow, then
 * call applyDelete, or applyReplica followed by checkReplicationReferringIntegrity. Several lists
 * are shared across calls: rowList holds the queue, processedRows the rows already expanded and
 * checkingRows the rows whose references must be checked. Between steps, idle() lets the host
 * cancel the work.
 */
package inform.agent.db.commit;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;
import inform.adt.collections.DoubleSet;
import inform.adt.collections.IntegerList;
import inform.adt.taggedio.TaggedReader;
import inform.agent.CancelRequestException;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.ClosableResult;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.LinkDescriptor;
import inform.agent.db.LinkField;
import inform.agent.db.PhenixLinks;
import inform.agent.db.ReplicationData;
import inform.agent.db.TableDescriptor;
import inform.agent.db.TableLinkList;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.db.utils.ProcessingTableRowList;
import inform.agent.db.utils.SqlCommand;
import inform.agent.db.utils.SqlCommandBatch;
import inform.agent.db.utils.SqlExecutor;
import inform.agent.db.utils.SqlParameter;
import inform.agent.db.utils.SqlParameterList;
import inform.agent.db.utils.SqlStringBuilder;
import inform.agent.files.BFS;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.TableDirectoryDependencis;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.TableNode;
import inform.agent.net.Security;
import inform.agent.replication.ApplyException;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stateful collector: rows queued by several deleteRow calls are executed together by one apply
 * call. Only applyDelete clears processedRows, and checkingRows is reused by applyReplica, so one
 * instance carries state from one batch to the next.
 */
public class DeleteEngine 
{
  /**
   * Cap, in characters, on the diagnostic texts built for integrity violations. Builders stop
   * appending, or add a truncation marker, once a text passes it.
   */
  private static final int MSG_LENGTH_LIMIT = 32768;

  private SSContext ssContext;
  /**
   * Deletion queue holding numeric row ids per table and composite keys per table. enumElements
   * and checkDeleteRow also append to it, and only a successful applyDelete or applyReplica
   * empties it.
   */
  private final ProcessingTableRowList rowList;
  /**
   * Rows whose owned rows have already been expanded. internalProcessRelatedRows skips any fetched
   * row found here, so a link cycle cannot recurse forever and no row is reported to the journal
   * or audit twice.
   */
  private final ProcessingTableRowList processedRows;
  /**
   * Rows whose incoming references must be checked. applyDelete and checkDeleteRow create a fresh
   * list, while applyReplica creates one only if none exists yet and then keeps adding to it.
   */
  private ProcessingTableRowList checkingRows;
  private double userNodeId;

  /**
   * Stays null when the account lookup finds nothing. In that case deleteRow queues a row only
   * after confirming that it exists, and checkPermissions works with an access mask of 0.
   */
  private AccountNode userNode;

  /**
   * disableChecking turns off every referring-integrity query, and disableRelatedDelete turns off
   * the recursive deletion of owned rows.
   */
  private boolean disableChecking, disableRelatedDelete;
  private final AbstractConnectionManager connectionManager;
  private TableDataAudit auditWriter;
  private final ReplicationData changeNotifier;
  /**
   * When non-empty, processCheckReferringIntegrityFor uses this text as the exception message and
   * moves its own generated explanation into the detail.
   */
  private String checkReferencesMessage;
  private final ServerSideHost ssHost;

  // ресурс для фенексной связи
  private PhenixLinks.HasElements hasElements = null;

  /**
   * When set, the stored files of every deleted row are removed through this object. That happens
   * before the row's own SQL delete, while the row still exists.
   */
  private BFS blobfs = null;

  /**
   * Конструктор
   *
   * @param ssContext контекст выполнения
   * @param databaseManager менеджер подключения к БД
   * @param changeNotifier журнал изменений данных
   * @param userNodeId номер узла пользователя
   * @param ssHost хост для вызова скриптов
   */
  public DeleteEngine(SSContext ssContext, AbstractConnectionManager databaseManager, ReplicationData changeNotifier, double userNodeId, final ServerSideHost ssHost)
  {
    this.ssHost = ssHost;
    rowList = new ProcessingTableRowList();
    processedRows = new ProcessingTableRowList();
    checkReferencesMessage = null;
    this.userNodeId = userNodeId;
    // The account node is resolved once here. setUserID re-resolves it and drops the permission
    // cache.
    this.userNode = MtdEngine.getAccountNode(userNodeId);
    disableChecking = false;
    disableRelatedDelete = false;
    connectionManager = databaseManager;
    auditWriter = null;
    this.changeNotifier = changeNotifier;
    this.ssContext = ssContext;
  }

  /**
   * Установить контекст выполнения
   *
   * @param context контекст
   */
  public void setContext(SSContext context)
  {
    ssContext = context;
  }

  /**
   * Установить счетчик аудита
   *
   * @param auditWriter счетчик аудита
   */
  public void setAuditWriter(TableDataAudit auditWriter)
  {
    this.auditWriter = auditWriter;
  }

  /**
   * Сохраняет ссылку на объект для удаления файлов
   *
   * @param blobfs объект для удаления файлов
   */
  public void setBlobfs(BFS blobfs)
  {
    this.blobfs = blobfs;
  }

  /**
   * Удаление строки, заданной составным ключом
   *
   * @param tableNodeId номер таблицы
   * @param pkValues составной ключ строки
   */
  public void deleteRow(double tableNodeId, byte[] pkValues) throws SQLException, IOException
  {
    idle();
    // Without an account node, a key that matches no row is silently ignored. With an account node
    // the row is always queued, after the permission check.
    if (userNode == null && !needDelete(tableNodeId, pkValues))
      return;
    checkPermissions(tableNodeId);
    // Composite keys go into the separate composite part of rowList, and unlike the numeric
    // overload, no element enumeration happens here.
    rowList.add(tableNodeId, pkValues);
  }

  /**
   * Удаление строки
   *
   * @param tableNodeId номер таблицы
   * @param rowId идентификатор строки
   */
  public void deleteRow(double tableNodeId, double rowId) throws InformException, SQLException
  {
    idle();
    if (userNode != null || needDelete(tableNodeId, rowId)) {
      checkPermissions(tableNodeId);
      // rowList.add reports whether the row is new, so a duplicate deleteRow call does not walk
      // the same element graph again.
      if (rowList.add(tableNodeId, rowId)) {
        // строка добавлена впервые - сразу разбираем вложенные элементы
        TableDescriptor tableInfo;
        // One-entry descriptor cache: consecutive deletes from the same table skip
        // TableDescriptor.get.
        if (lastTableDescriptor != null && lastTableDescriptor.getNodeId() == tableNodeId) {
          tableInfo = lastTableDescriptor;
        } else {
          try {
            // If the descriptor cannot be loaded, the row stays queued but its elements are not
            // enumerated. The error is only logged.
            lastTableDescriptor = tableInfo = TableDescriptor.get(tableNodeId);
          } catch (Throwable ex) {
            Core.logger.error(null, ex);
            return;
          }
        }
        if (tableInfo.isCascadeDeleteElements()) {
          // enumElements deletes the link records right away and appends the linked rows to
          // rowList, so they are removed in the same applyDelete.
          enumElements(tableInfo, rowId);
        }
      }
    }
  }

  /**
   * Выполнение удаления
   *
   * @throws SQLException
   */
  public void applyDelete() throws SQLException, InformException
  {
    if (rowList.isEmpty()) {
      return;
    }
    // A fresh checking list makes the integrity pass look only at rows expanded in this call.
    checkingRows = new ProcessingTableRowList();
    if (!disableRelatedDelete) {
      // Owned rows are found and deleted for every queued numeric row before the queued rows
      // themselves go. Composite-key rows are not expanded.
      for (ProcessingTableRowList.TableRows tr : rowList.hash) {
        processRelatedRows(TableDescriptor.get(tr.tableNodeId), tr.toArray());
      }
    }
    // With disableRelatedDelete set, checkingRows stays empty and this pass finds nothing. The
    // queued numeric rows are still checked table by table inside processDelete.
    checkAllReferringIntegrity();
    try {
      // SQLException and InformException pass through unchanged, and any other failure is wrapped
      // into an InformException.
      processDelete();
    } catch (SQLException | InformException e) {
      throw e;
    } catch (Throwable e) {
      throw InformException.wrap(e);
    }
    // The lists are cleared only after a successful delete. After an exception, rowList and
    // processedRows keep their contents.
    rowList.clear();
    processedRows.clear();
  }

  /**
   * Выполнение удаления
   *
   * @throws SQLException
   */
  public void applyReplica() throws SQLException
  {
    // An existing checkingRows list is kept, so rows from earlier replica applies stay in it for
    // the following checkReplicationReferringIntegrity.
    if (checkingRows == null) {
      checkingRows = new ProcessingTableRowList();
    }
    if (rowList.hasTables()) {
      double[] tables = rowList.getTables();
      for (double tableId: tables) {
        TableDescriptor tableInfo;
        try {
          tableInfo = TableDescriptor.get(tableId);
        } catch (Throwable ex) {
          Core.logger.error(null, ex);
          continue;
        }
        // Numeric-id deletion depends on a record id column. A table without one stops the whole
        // apply.
        if (tableInfo.getRecordIdField() == null) {
          throw new DeleteEngineException("В таблице "+tableInfo.toString()+" отсутвует первичный ключ");
        }
        idle();
        checkPermissions(tableId);
        double[] rows = rowList.getRows(tableId);
        if (rows == null || rows.length == 0) {
          continue;
        }
        // The rows are registered before they are deleted, so the later reference check can
        // exclude referencing rows that are themselves part of this deletion.
        checkingRows.addAll(tableInfo.getNodeId(), rows);
        DatabaseConnection db = connectionManager.getConnection(tableInfo.getDbId(), "DeleteEngine::applyReplica");
        SqlCommandBatch command = new SqlCommandBatch();
        SqlStringBuilder sqlText = new SqlStringBuilder();
        // One parameterised statement, "delete from <table> where <id>=?", is reused for every row
        // of the table as a batch entry.
        sqlText.append("delete from ").appendFull(tableInfo).append(" where ").append(tableInfo.getRecordIdField().getRawName()).append("=?");
        command.setSql(sqlText.toString(), 1);
        for (double rowId: rows) {
          // файлы
          if (blobfs != null)
            blobfs.delete(ssContext, db, tableInfo, rowId);
          // строка
          command.addBatch(db, ssContext);
          command.getParameters().setDouble(0, rowId);
          // синхронизация
          if (changeNotifier != null) {
            // Each deleted row is reported to the change journal with the operation code 2 that
            // every delete in this class uses.
            changeNotifier.add(tableId, 2, rowId, null);
          }
        }
        // выполним скрипт удаления
        idle();
        command.execute(db, ssContext);
        idle();
        if (logDeletingRecords) {
          // Without SQL tracing, only tables with fewer than 4096 deleted rows are logged. For
          // example, 5000 rows produce no log line, while 300 rows produce one line listing all
          // 300 ids.
          if (Ini.TraceSql || rows.length < 4096) {
            StringBuilder log = null;
            for (double rowId: rows) {
              if (log == null)
                log = new StringBuilder();
              else
                log.append(", ");
              log.append(NumberConverter.doubleToString(rowId));
            }
            Core.logger.info("Delete records from table [{}]: { {} }", NumberConverter.doubleToString(tableInfo.getNodeId()), log.toString());
          }
        }
      }
    }

    // For composite keys, every row gets its own statement, because the WHERE text depends on
    // which key fields the key carries and which of them are null.
    if (rowList.hasIntricateTables()) {
      double[] tables = rowList.getIntricateTables();
      for (double tableId: tables) {
        TableDescriptor tableInfo;
        try {
          tableInfo = TableDescriptor.get(tableId);
        } catch (Throwable ex) {
          Core.logger.error(null, ex);
          continue;
        }
        idle();
        checkPermissions(tableId);
        byte[][] rows = rowList.getIntricateRows(tableId);
        if (rows == null || rows.length == 0)
          continue;
        DatabaseConnection db = connectionManager.getConnection(tableInfo.getDbId(), "DeleteEngine::processDelete");
        SqlCommandBatch command = new SqlCommandBatch();
        for (byte[] rowId: rows) {
          SqlCommand cmd = new SqlCommand();
          cmd.sqlText.append("delete from ").appendFull(tableInfo).append(" where ");
          try {
            // Passing null for the field list makes generateIntricateFields write only the WHERE
            // conditions and their parameters.
            generateIntricateFields(rowId, tableInfo, null, cmd.sqlText, cmd.params);
          } catch (IOException ex) {
            throw InformException.wrap(ex);
          }
          command.add(cmd, db, ssContext);
        }
        idle();
        if (!command.isEmpty())
          command.execute(db, ssContext);
        idle();
      }
    }
    // Only the queue is cleared. checkingRows survives for the following reference check.
    rowList.clear();
  }

  /**
   * Number of violations recorded in vri since checkReplicationReferringIntegrity last reset it,
   * counting one per referencing row found.
   */
  private int vriCount = 0;

  /**
   * For each table that references tableInfo and each directory field pointing at it, this selects
   * referencing rows whose field holds one of the deleted ids. Every hit that is not itself being
   * deleted is recorded with addViolationReferringIntegrity instead of being thrown. Referencing
   * tables keyed by composite keys fall back to processCheckReferringIntegrityFor, which throws on
   * the first hit.
   */
  private void checkReplicationReferringIntegrity(TableDescriptor tableInfo, double[] rows) throws SQLException, InformException
  {
    try {
      if (!tableInfo.isCheckReferringIntegrity() || disableChecking)
        return;
      double[] refTables = tableInfo.getReferences(ssHost);
      if (refTables == null || refTables.length == 0)
        return;
      for (double refNodeId: refTables) {
        idle();
        TableDescriptor refTable = TableDescriptor.getIfExists(refNodeId);
        // skipCheck returns true for a missing table, a non-operable one, or one that does not
        // check integrity, and bumps the dependency error counter in each of those cases.
        if (skipCheck(refTable, refNodeId) || refTable == null)
          continue;
        int checkedReferencesCount = 0;
        for (FieldDescriptor dirField: refTable.getFields()) {
          // Only stored directory fields that point at this table and do not opt out of reference
          // checks are examined.
          if (dirField.isVirtual() || dirField.getType() != DataType.DIRECTORY || dirField.getReferenceId() != tableInfo.getNodeId() || dirField.isDontCheckRefs())
            continue;
          checkedReferencesCount++;
          if (checkingRows.isIntricateTable(refNodeId)) {
            processCheckReferringIntegrityFor(tableInfo, rows, refTable, dirField);
            continue;
          }
          // исключим из проверки записи, которые попали в удаляемый список
          ProcessingTableRowList.TableRows refRows = checkingRows.hash.get(refNodeId);
          double[] refArray = null;
          FieldDescriptor recordIdField = refTable.getValidRecordIdField();
          // соединение
          DatabaseConnection db;
          try {
            db = connectionManager.getConnection(refTable.getDbId(), "DeleteEngine::checkReplicationReferringIntegrity");
          } catch (Throwable ex) {
            throw InformException.detail(ex, "Ошибка при получении подключения из таблицы "+refTable.toString());
          }
          // генерация стандартной части SQL
          SqlStringBuilder sql = new SqlStringBuilder();
          sql.append("select ").append(recordIdField).append(", ").append(dirField).append(" from ").appendFull(refTable).append(" where ");
          // For a self-reference, a row whose field holds its own id is excluded, so a row
          // pointing at itself does not block its own deletion.
          if (refNodeId == tableInfo.getNodeId())
            sql.append(recordIdField).append("<>").append(dirField).append(" and ");
          // исключаемые записи (исключаемые записи должны участвовать в PreparedStatement)
          if (refRows != null && !refRows.empty()) {
            refArray = refRows.toArray();
            int size = refArray.length;
            if (size == 1) {
              sql.append(recordIdField).append("<>? and ");
            } else {
              sql.append(recordIdField).append(" not in (");
              if (size > 1000) {
                size = 1000;
                refArray = Arrays.copyOf(refArray, size);
              }
              sql.append('?');
              for (int i = 1; i < size; i++)
                sql.append(",?");
              sql.append(") and ");
            }
          }
          // дополнение стандартной части SQL
          sql.append(dirField).append(" in (?");
          // The prefix already ends with the first placeholder. Each batch adds ",?" batchSize-1
          // times and then the closing parenthesis.
          String sqlPrefix = sql.toString();
          String sqlSuffix = ")";
          // цикл по собираемым записям
          int rowsLeft = rows.length;
          // Batches of at most 1000 ids. For 2500 rows that gives sizes 1000, 1000 and 500 at
          // offsets 0, 1000 and 2000.
          while (rowsLeft > 0) {
            int rowsOffset = rows.length - rowsLeft;
            int currentBatchSize = Math.min(1000, rowsLeft);
            rowsLeft -= currentBatchSize;
            // дополнение SQL до требуемого количества параметров
            StringBuilder sqlFull = new StringBuilder(sqlPrefix);
            for (int i = 1; i < currentBatchSize; i++)
              sqlFull.append(",?");
            sqlFull.append(sqlSuffix);
            PreparedStatement statement = db.prepareStatement("DeleteEngine.checkReplicationReferringIntegrity", sqlFull.toString());
            try {
              statement.setQueryTimeout();
              // установить параметры
              int index = 0;
              // Parameters are bound in the same order as the SQL: first the excluded ids, then
              // the current batch of deleted ids.
              if (refArray != null)
                for (double r: refArray) {
                  index++;
                  statement.setDouble(index, r);
                }
              for (int i = 0; i < currentBatchSize; i++) {
                index++;
                statement.setDouble(index, rows[rowsOffset + i]);
              }
              // выполнить запрос
              idle();
              ResultSet fetcher = statement.executeQuery(ssContext);
              try {
                while (fetcher.next()) {
                  idle();
                  // Column 1 is the referencing row, and column 2 is the referenced id, which is
                  // one of the rows being deleted.
                  double refRowId = fetcher.getAsDouble(1);
                  double rowId = fetcher.getAsDouble(2);
                  if (refRows == null || !refRows.contains(refRowId)) {
                    addViolationReferringIntegrity(tableInfo, rowId, refTable, dirField);
                  }
                }
              } finally {
                fetcher.close();
              }
            } finally {
              statement.close();
            }
          }
        }
        // A table reported as referencing this one, but with no field that passes the filter,
        // still counts as a dependency error.
        if (checkedReferencesCount == 0) // нет проверяемых ссылок в таблице refTable
          TableDirectoryDependencis.incErrorCount();
      }
    } catch (IOException ex) {
      throw InformException.wrap(ex);
    }
  }

  /**
   * Builds human-readable reference counts for rows, grouped by referenced row and appended to
   * msg. It follows the same table and field selection as the replication check, and gives up with
   * a truncation marker once msg passes MSG_LENGTH_LIMIT.
   */
  private void getReplicationReferringIntegrityDetail(TableDescriptor tableInfo, double[] rows, StringBuilder msg) throws SQLException, InformException
  {
    try {
      if (!tableInfo.isCheckReferringIntegrity() || disableChecking)
        return;
      double[] refTables = tableInfo.getReferences(ssHost);
      if (refTables == null || refTables.length == 0)
        return;
      // The first header includes the full table description. Later headers are shorter and use
      // the numeric table id. A new header is written only when the referenced id differs from the
      // one just written.
      double lastId = 0;
      boolean lastIdInvalid = true;
      for (double refNodeId: refTables) {
        idle();
        TableDescriptor refTable = TableDescriptor.getIfExists(refNodeId);
        if (skipCheck(refTable, refNodeId) || refTable == null)
          continue;
        int checkedReferencesCount = 0;
        for (FieldDescriptor f: refTable.getFields()) {
          if (f.isVirtual() || f.getType() != DataType.DIRECTORY || f.getReferenceId() != tableInfo.getNodeId() || f.isDontCheckRefs())
            continue;
          checkedReferencesCount++;
          DatabaseConnection db = connectionManager.getConnection(refTable.getDbId(), "DeleteEngine::checkReferringIntegrity");
          SqlStringBuilder sql = new SqlStringBuilder();
          sql.append("select count(").append(f).append("), ").append(f).append(" from ").appendFull(refTable).append(" where ");
          if (refNodeId == tableInfo.getNodeId())
            sql.append(refTable.getRecordIdField()).append("<>").append(f).append(" and ");
          sql.append(f).append(" in (?");
          String sqlPrefix = sql.toString();
          // Grouping by the directory field gives one result row per referenced id together with
          // the number of referencing rows.
          String sqlSuffix = ") group by "+f.getRawName()+" having count("+f.getRawName()+")>0";
          int rowsLeft = rows.length;
          while (rowsLeft > 0) {
            int rowsOffset = rows.length - rowsLeft;
            int currentBatchSize = Math.min(1000, rowsLeft);
            rowsLeft -= currentBatchSize;
            StringBuilder sqlFull = new StringBuilder(sqlPrefix);
            for (int i = 1; i < currentBatchSize; i++)
              sqlFull.append(",?");
            sqlFull.append(sqlSuffix);
            PreparedStatement statement = db.prepareStatement("DeleteEngine.getReferringIntegrityDetail", sqlFull.toString());
            try {
              statement.setQueryTimeout();
              for (int i = 0; i < currentBatchSize; i++) {
                statement.setDouble(i + 1, rows[rowsOffset + i]);
              }
              idle();
              ResultSet fetcher = statement.executeQuery(ssContext);
              try {
                while (fetcher.next()) {
                  idle();
                  int rowCount = fetcher.getInt(1);
                  if (rowCount > 0) {
                    double rowId = fetcher.getDouble(2);
                    if (lastId != rowId || lastIdInvalid) {
                      if (lastIdInvalid)
                        msg.append("\nна запись ").append(NumberConverter.doubleToString(rowId)).append(" из таблицы ").append(tableInfo).append(" есть ссылки:");
                      else
                        msg.append("\nна запись ").append(NumberConverter.doubleToString(rowId)).append(" из таблицы ").append(NumberConverter.doubleToString(tableInfo.getNodeId())).append(':');
                      lastId = rowId;
                      lastIdInvalid = false;
                    }
                    msg.append("\n\t").append(rowCount).append("шт в таблице ").append(refTable).append(" по полю \"").append(f.getCaption()).append('"');
                    // Returning here skips all remaining batches, fields and tables, so the text
                    // ends at the truncation marker.
                    if (msg.length() > MSG_LENGTH_LIMIT) {
                      msg.append("\n... <дигностика ссылочной целостности приведена не полностью>");
                      return;
                    }
                  }
                }
              } finally {
                fetcher.close();
              }
            } finally {
              statement.close();
            }
          }
        }
        if (checkedReferencesCount == 0) // нет проверяемых ссылок в таблице refTable
          TableDirectoryDependencis.incErrorCount();
      }
    } catch (IOException ex) {
      throw InformException.wrap(ex);
    }
  }

  /**
   * Walks the violation tree from table to record to referencing table to field. msg receives one
   * summary line per table until it reaches the limit, and detail receives one line per field
   * count until it does. Returns null when nothing was recorded, and the walk stops early once
   * both texts are full.
   */
  String getViolationReferringIntegrityDetail(StringBuilder detail)
  {
    if (vri == null || vriCount == 0)
      return null;
    StringBuilder msg = new StringBuilder();
    boolean msgIsFull = false;
    boolean detailIsFull = false;
    for (ViolationReferringIntegrityTable table: vri) {
      boolean addTable = true;
        if (msg.length() < MSG_LENGTH_LIMIT)
          msg.append("\nСреди удаляемой информации имеются записи из таблицы ").append(table.table).append(", на котрую есть ссылки в записях других таблиц.");
        else
          msgIsFull = true;
      for (ViolationReferringIntegrityRecord record: table) {
        for (ViolationReferringIntegrityReference ref: record) {
          for (int i = 0; i < ref.dirFields.size() && !detailIsFull; i++) {
            if (detail.length() < MSG_LENGTH_LIMIT) {
              // ref.counts.get(i) is the number of referencing rows found through field
              // dirFields[i] for this record.
              detail.append("\nна запись ").append(NumberConverter.doubleToString(record.recordId)).append(" из таблицы ").append(NumberConverter.doubleToString(table.table.getNodeId())).append(':').
                  append("\n\t").append(ref.counts.get(i)).append("шт в таблице ").append(ref.refTable).append(" по полю ");
              ref.dirFields.get(i).toLogString(detail);
            } else
              detailIsFull = true;
          }
          if (msgIsFull && detailIsFull)
            break;
        }
        if (msgIsFull && detailIsFull)
          break;
      }
      if (msgIsFull && detailIsFull)
        break;
    }
    return msg.toString();
  }

  /**
   * Проверка удаляемых данных на ссылочную целостность
   */
  public void checkReplicationReferringIntegrity() throws SQLException
  {
    // Checks every row in checkingRows, which applyReplica or related-row processing must have
    // filled. Violations are collected, and the method throws only at the end or when a check
    // fails outright.
    if (disableChecking)
      return;
    vri = new DoubleHash<>();
    vriCount = 0;
    try {
      for (ProcessingTableRowList.TableRows tableRows: checkingRows.hash) {
        TableDescriptor tableDescriptor = TableDescriptor.get(tableRows.tableNodeId);
        try {
          checkReplicationReferringIntegrity(tableDescriptor, tableRows.toArray());
        } catch (Throwable ex) {
          // A failing table check gets the list of all table ids under check attached as detail.
          StringBuilder text = new StringBuilder();
          text.append("\nОшибка при проверке ссылочной целостности. Список проверяемых таблиц: ");
          boolean comma = false;
          for (ProcessingTableRowList.TableRows rows: checkingRows.hash) {
            if (comma)
              text.append(", ");
            else
              comma = true;
            text.append(NumberConverter.doubleToString(rows.tableNodeId));
          }
          throw InformException.detail(ex, text.toString());
        }
      }
    } catch (DeleteEngineException e) {
      // A DeleteEngineException becomes an ApplyException. Whatever violations were collected
      // before the failure are appended as detail.
      StringBuilder detail = new StringBuilder();
      String msg = getViolationReferringIntegrityDetail(detail);
      InformException dee = new ApplyException(e.getMessage(), e);
      if ((msg != null && msg.length() > 0) || detail.length() > 0)
        dee = dee.detail("Нарушена ссылочная целостность:");
      if (msg != null && msg.length() > 0)
        dee = dee.detail(msg);
      if (detail.length() > 0)
        dee = dee.detail(detail.toString());
      throw dee;
    }
    // Violations were collected without any exception. The table summaries form the message, and
    // the per-record text becomes the detail.
    if (vriCount != 0) {
      StringBuilder detail = new StringBuilder();
      String msg = getViolationReferringIntegrityDetail(detail);
      StringBuilder m = new StringBuilder();
      m.append("Нарушена ссылочная целостность");
      if (msg != null)
        m.append(':').append(msg);
      throw new ApplyException(m.toString()).detail(detail.toString());
    }
  }

  /**
   * Устанавливает номер пользователя, от которого выполняется удаление
   *
   * @param userNodeId номер пользователя
   */
  public void setUserID(double userNodeId)
  {
    // Setting the same user again keeps the cached permission result. A different user resets the
    // cached table to 0, which forces the next check to recompute.
    if (this.userNodeId == userNodeId)
      return;
    this.userNodeId = userNodeId;
    userNode = MtdEngine.getAccountNode(userNodeId);
    permissionsCheck_forTable = 0;    // отменим кэш
  }

  /**
   * Определяет, выполнять ли проверку ссылочной целостности
   *
   * @return выполнять ли проверку ссылочной целостности
   */
  public boolean isDisableChecking()
  {
    return disableChecking;
  }

  /**
   * Устанавливает, выполнять ли проверку ссылочной целостности
   *
   * @param disableChecking выполнять ли проверку ссылочной целостности
   */
  public void setDisableChecking(boolean disableChecking)
  {
    this.disableChecking = disableChecking;
  }

  /**
   * Определяет, выполнять ли рекурсивное удаление элементов и связанных записей
   *
   * @return выполнять ли рекурсивное удаление элементов и связанных записей
   */
  public boolean isDisableRelatedDelete()
  {
    return disableRelatedDelete;
  }

  /**
   * Устанавливает, выполнять ли рекурсивное удаление элементов и связанных записей
   *
   * @param disableRelatedDelete выполнять ли рекурсивное удаление элементов и связанных записей
   */
  public void setDisableRelatedDelete(boolean disableRelatedDelete)
  {
    this.disableRelatedDelete = disableRelatedDelete;
  }

  /**
   * Устанавливает сообщение от ссылочной целостности
   *
   * @param checkReferencesMessage сообщение от ссылочной целостности
   */
  public void setCheckReferencesMessage(String checkReferencesMessage)
  {
    this.checkReferencesMessage = checkReferencesMessage;
  }

  //тут для кэширования прав удаления
  private double permissionsCheck_forTable;
  /**
   * One-entry permission cache holding the last table checked and whether deleting from it was
   * denied. Consecutive checks on the same table skip the access-mask computation.
   */
  private boolean permissionsCheck_accessDenied;

  /**
   * Проверяет права пользователя на удаление строк
   *
   * @param tableNodeId номер таблицы
   * @throws InformException
   */
  private void checkPermissions(double tableNodeId) throws InformException
  {
    // The mask is computed from the table node, the account and its effective groups, and without
    // an account node it is 0.
    if (tableNodeId != permissionsCheck_forTable) {
      Node node = MtdEngine.getValidNode(tableNodeId);
      int accessMask;
      if (userNode == null)
        accessMask = 0;
      else
        accessMask = Security.calculateAccessMask(node, userNode, userNode.effectiveGroups());
      permissionsCheck_accessDenied = AccessMask.accessDenied(AccessMask.DELETE_DATA, accessMask);
      permissionsCheck_forTable = tableNodeId;
    }
    // A denial is thrown on every call for that table, whether the result came from the cache or
    // not.
    if (permissionsCheck_accessDenied) {
      StringBuilder msg = new StringBuilder();
      msg.append("Пользователю ");
      MtdEngine.appendUserNameForLog(msg, userNodeId);
      msg.append(" запрещено удаление данных из таблицы ");
      MtdEngine.appendNodeNameForLog(msg, tableNodeId);
      throw new DeleteEngineException(msg.toString());
    }
  }

  /**
   * Обрабатывает удаление связанных записей.
   *
   * @param tableInfo информация таблицы
   * @param rows строки таблицы tableInfo
   * @param database соединение с базой данных из таблицы tableInfo
   * @exception InformException
   * @exception SQLException
   */
  private void internalProcessRelatedRows(TableDescriptor tableInfo, double[] rows, DatabaseConnection database) throws InformException, SQLException
  {
    // дополнительные таблицы (таблицы связи должны быть настроенны на каскадное удаление)
    if (disableRelatedDelete)
      return;
    try {
      idle();
      // Rows are marked processed before any link is followed, so a recursion that reaches them
      // again skips them.
      processedRows.addAll(tableInfo.getNodeId(), rows);
      if (!disableChecking)
        checkingRows.addAll(tableInfo.getNodeId(), rows);
      TableLinkList links = tableInfo.getLinkList();
      for (LinkDescriptor link: links.getLinks()) {
        // Only links that own their rows are followed. A link without a target table, or whose
        // table node is missing, is skipped.
        if (!link.isRowsOwnership())
          continue;
        double tID = link.getTable();
        if (tID == 0)
          continue;
        TableNode relationTable = (TableNode)MtdEngine.getNode(tID);
        if (relationTable == null)
          continue;
        TableDescriptor relationInfo;
        try {
          relationInfo = relationTable.getDescriptor();
        } catch (InformException ex) {
          throw new DeleteEngineException("Ошибка при проверке ссылочной целостности.\nУ таблицы "+tableInfo.toString()+" неправильно настроена связь "+link.toString(), ex);
        }
        if (!relationInfo.isOperableTable())
          continue;
        // If the related table lives in another database, its connection is taken, and the
        // recursion continues on that connection.
        if (relationInfo.getDbId() != database.getDescriptor().getNodeId()) {
          database = connectionManager.getConnection(relationInfo.getDbId(), "DeleteEngine::internalProcessRelatedRows");
        }
        boolean hasLinkFields = true;
        boolean linkProcessed = false;
        // Fields of link type 3 are handled by a direct "field in (ids)" query. Any such field
        // marks the link as processed, so the generic join path below is skipped for it.
        for (LinkField field: link.getFields()) {
          if (field.getLinkType() == 0)
            continue;
          hasLinkFields = true;
          if (field.getLinkType() != 3/*LinkRelation*/)
            continue;
          linkProcessed = true;
          boolean needCheckPermissions = true;
          DoubleList relatedRows = new DoubleList(1);
          int rowsLeft = rows.length;
          while (rowsLeft > 0) {
            int rowsOffset = rows.length - rowsLeft;
            int currentBatchSize = Math.min(1000, rowsLeft);
            rowsLeft -= currentBatchSize;
            idle();
            // SELECT
            StringBuilder sql = new StringBuilder();
            SqlStringBuilder whereSql = new SqlStringBuilder();
            FieldDescriptor relationField = relationInfo.getExistingFieldDescriptor(field.getFieldId());
            whereSql.append(" from ").appendFull(relationInfo);
            whereSql.append(" where ").append(relationField.getRawName());
            whereSql.append(" in (?");
            for (int i = 1; i < currentBatchSize; i++)
              whereSql.append(",?");
            whereSql.append(')');
            // whereSql is shared by the SELECT and the later DELETE, so both address the same
            // related rows for this batch of parent ids.
            sql.append("select ").append(relationInfo.getRecordIdField().getRawName()).append(whereSql);
            PreparedStatement statement = database.prepareStatement("DeleteEngine.internalProcessRelatedRows", sql.toString());
            try {
              statement.setQueryTimeout();
              for (int i = 0; i < currentBatchSize; i++)
                statement.setDouble(i+1, rows[rowsOffset + i]);
              idle();
              ResultSet fetcher = statement.executeQuery(ssContext);
              try {
                while(fetcher.next()) {
                  idle();
                  double fetchedRowId = fetcher.getDouble(1);
                  if (processedRows.contains(tID, fetchedRowId))
                    continue;
                  // Permission on the related table is checked only once, and only if at least one
                  // not-yet-processed related row is found.
                  if (needCheckPermissions) {
                    needCheckPermissions = false;
                    checkPermissions(relationInfo.getNodeId());
                  }
                  relatedRows.add(fetchedRowId);
                  if (changeNotifier != null) {
                    changeNotifier.add(relationInfo.getNodeId(), 2, fetchedRowId, null);
                  }
                  if (auditWriter != null) {
                    // вывод в аудит
                    auditWriter.registrateModification(relationInfo, fetchedRowId, AuditModification.DELETE);
                  }
                }
              }
              finally {
                fetcher.close();
              }
            }
            finally {
              statement.close();
            }
            // When every fetched row was already processed, or none was fetched, this batch's
            // DELETE is skipped as well.
            if (relatedRows.empty())
              continue;
            if (blobfs != null)
              for (Cursor.Double c: relatedRows)
                blobfs.delete(ssContext, database, relationInfo, c.value);
            // рекурсивный вызов
            internalProcessRelatedRows(relationInfo, relatedRows.toArray(), database);
            relatedRows.clear();
            // DELETE
            sql = new StringBuilder();
            // The DELETE removes every row whose field matches the batch of parent ids, including
            // rows that the processedRows filter skipped above.
            sql.append("delete ").append(whereSql);
            statement = database.prepareStatement("DeleteEngine.internalProcessRelatedRows", sql.toString());
            try {
              statement.setQueryTimeout();
              for (int i = 0; i < currentBatchSize; i++)
                statement.setDouble(i+1, rows[rowsOffset + i]);
              idle();
              statement.executeUpdate(ssContext);
            }
            finally {
              statement.close();
            }
          }
        }
        idle();
        if (linkProcessed || !hasLinkFields)
          continue;
        // Returns null when the link cannot be turned into a join query. Such links are then
        // skipped.
        SqlCommand command = createDeleteLinkSqlCommand(link, tableInfo, relationInfo, database.getDescriptor());
        if (command == null)
          continue;
        boolean needCheckPermissions = true;
        DoubleList relatedRows = new DoubleList(1);
        // The parent-row parameter is appended after the constants that createDeleteLinkSqlCommand
        // added, and it is reset for each parent row before the query runs.
        SqlParameter param = new SqlParameter();
        command.params.add(param);
        for (double rowId: rows) {
          param.setDouble(rowId);
          ClosableResult closableResult = command.executeQuery(ssContext, database);
          try {
            ResultSet fetcher = closableResult.getResultSet();
            while(fetcher.next()) {
              idle();
              double fetchedRowId = fetcher.getDouble(1);
              if (processedRows.contains(tID, fetchedRowId))
                continue;
              if (needCheckPermissions) {
                needCheckPermissions = false;
                checkPermissions(relationInfo.getNodeId());
              }
              relatedRows.add(fetchedRowId);
              if (changeNotifier != null) {
                changeNotifier.add(relationInfo.getNodeId(), 2, fetchedRowId, null);
              }
              if (auditWriter != null) {
                auditWriter.registrateModification(relationInfo, fetchedRowId, AuditModification.DELETE);
              }
            }
          } finally {
            closableResult.close();
          }
        }
        if (relatedRows.empty())
          continue;
        if (blobfs != null)
          for (Cursor.Double c: relatedRows)
            blobfs.delete(ssContext, database, relationInfo, c.value);
        internalProcessRelatedRows(relationInfo, relatedRows.toArray(), database);
        idle();
        // Related rows found through the join are deleted one by one by record id, as entries of a
        // single batch.
        SqlStringBuilder sql = new SqlStringBuilder();
        sql.append("delete ");
        sql.append(" from ").appendFull(relationInfo);
        sql.append(" where ").append(relationInfo.getRecordIdField().getRawName()).append("=?");
        SqlCommandBatch deleteCommand = new SqlCommandBatch();
        deleteCommand.setSql(sql.toString(), 1);
        for (Cursor.Double c: relatedRows)
          deleteCommand.addBatch(database, ssContext).setDouble(0, c.value);
        deleteCommand.execute(database, ssContext);
        idle();
      }
    } catch (IOException ex) {
      throw InformException.wrap(ex);
    }
  }

  /**
   * Builds a query that selects ids of relation-table rows (R) joined to one row of the current
   * table (T). Constant fields become parameters, null fields become "is null", and type-2 fields
   * become column equalities. Returns null when a field or key is missing, when a link type is
   * unknown, or when no constant or join condition was written. For example, one type-2 field
   * gives "select R.id from rel R,tab T where 1=1 and T.a=R.b and T.id=?".
   */
  private SqlCommand createDeleteLinkSqlCommand(LinkDescriptor link, TableDescriptor tableInfo, TableDescriptor relationInfo, DatabaseDescriptor database) throws InformException
  {
    // таблица связи
    FieldDescriptor relationPk = relationInfo.getRecordIdField();
    if (relationPk == null)
      return null;
    // текущая таблица
    FieldDescriptor pk = tableInfo.getRecordIdField();
    if (pk == null)
      return null;
    SqlCommand command = new SqlCommand();
    // The T.pk=? placeholder is appended last in the SQL, matching its parameter, which the
    // caller adds after the constant parameters added here.
    command.sqlText.append("select R.").append(relationPk.getRawName()).append(" from ").appendFull(relationInfo).append(" R,").appendFull(tableInfo).append(" T where 1=1");
    int addedCount = 0;  // сколько условий было записано
    for (LinkField field: link.getFields()) {
      FieldDescriptor tableField = tableInfo.getFieldDescriptor(field.getLinkField());  // поле текущей таблицы
      if (tableField == null)
        return null;
      command.sqlText.append(" and T.").append(tableField.getRawName());
      switch (field.getLinkType()) {
        case 0:
          break;
        case 1:
          addedCount++;
          command.sqlText.append("=?");
          DataType dataType = field.getConstType();
          // A constant parameter's type follows the constant's data type: numeric types bind as
          // double, date-time as a date-time, and everything else as a string.
          if (dataType.isNumberPresentation()) {
            SqlParameter param = new SqlParameter();
            param.setDouble(field.getNumberValue());
            command.params.add(param);
          } else {
            if (dataType == DataType.DATE_TIME) {
              SqlParameter param = new SqlParameter();
              param.setDateTime(field.getNumberValue());
              command.params.add(param);
            } else {
              SqlParameter param = new SqlParameter();
              param.setString(field.getStringValue());
              command.params.add(param);
            }
          }
          break;
        case 4:
          command.sqlText.append(" is null");
          break;
        case 2:
          FieldDescriptor relationField = relationInfo.getFieldDescriptor(field.getFieldId());  // поле таблицы связи
          if (relationField == null)
            return null;
          addedCount++;
          command.sqlText.append("=R.").append(relationField.getRawName());
          break;
        default:
          return null;
      }
    }
    if (addedCount == 0)
      return null;
    command.sqlText.append(" and T.").append(pk.getRawName()).append("=?");
    return command;
  }

  /**
   * Обрабатывает связанные записи.
   *
   * @param tableInfo информация таблицы
   * @param rows строки таблицы tableInfo
   * @exception InformException
   * @exception SQLException
   */
  private void processRelatedRows(TableDescriptor tableInfo, double[] rows) throws InformException, SQLException
  {
    // дополнительные таблицы (таблицы связи должны быть настроенны на каскадное удаление)
    if (disableRelatedDelete)
      return;
    // Starts the recursion on the connection of the table's own database.
    DatabaseConnection database = connectionManager.getConnection(tableInfo.getDbId(), "DeleteEngine::processRelatedRows");
    internalProcessRelatedRows(tableInfo, rows, database);
  }

  /**
   * Возвращает true, если нет возможности проверить ссылочную целостность таблицы refTable
   *
   * @param refTable таблица для проверки ссылочной целостности
   * @param refNodeId номер отбираемой таблицы
   * @return нет возможности проверить ссылочную целостность таблицы refTable
   */
  private boolean skipCheck(TableDescriptor refTable, double refNodeId)
  {
    if (refTable == null) {
      Core.logger.warn("incErrorCount refTable == null table:{}", Core.idstr(refNodeId));
      TableDirectoryDependencis.incErrorCount();
      return true;
    }
    if (!refTable.isOperableTable()) {
      Core.logger.warn("incErrorCount !refTable.isOperableTable() table:{}", Core.idstr(refNodeId));
      TableDirectoryDependencis.incErrorCount();
      return true;
    }
    if (!refTable.isCheckReferringIntegrity()) {
      Core.logger.warn("incErrorCount !refTable.isCheckReferringIntegrity() table:{}", Core.idstr(refNodeId));
      TableDirectoryDependencis.incErrorCount();
      return true;
    }
    return false;
  }

  /**
   * Counts referencing rows per deleted id in batches of 1000 and throws a DeleteEngineException
   * at the first id that has any. The caller gets the row id, count, referencing table and field
   * caption. Any other failure is rethrown as an InformException that names both tables and the
   * field.
   */
  private void processCheckReferringIntegrityFor(TableDescriptor tableInfo, double[] rows, TableDescriptor refTable, FieldDescriptor dirField) throws SQLException, InformException
  {
    double refNodeId = refTable.getNodeId();
    // соединение
    DatabaseConnection db = connectionManager.getConnection(refTable.getDbId(), "DeleteEngine::processCheckReferringIntegrityFor");
    // генерация стандартной части SQL
    SqlStringBuilder sql = new SqlStringBuilder();
    sql.append("select count(").append(dirField).append("), ").append(dirField).append(" from ").appendFull(refTable).append(" where ");
    if (refNodeId == tableInfo.getNodeId())
      sql.append(refTable.getRecordIdField()).append("<>").append(dirField).append(" and ");
    sql.append(dirField).append(" in (?");
    String sqlPrefix = sql.toString();
    String sqlSuffix = ") group by " + dirField.getRawName() + " having count(" + dirField.getRawName() + ")>0";
    // цикл по собираемым записям
    int rowsLeft = rows.length;
    while (rowsLeft > 0) {
      int rowsOffset = rows.length - rowsLeft;
      int currentBatchSize = Math.min(1000, rowsLeft);
      rowsLeft -= currentBatchSize;
      // дополнение SQL до требуемого количества параметров
      StringBuilder sqlFull = new StringBuilder(sqlPrefix);
      for (int i = 1; i < currentBatchSize; i++)
        sqlFull.append(",?");
      sqlFull.append(sqlSuffix);
      PreparedStatement statement = db.prepareStatement("DeleteEngine.processCheckReferringIntegrityFor", sqlFull.toString());
      try {
        statement.setQueryTimeout();
        for (int i = 0; i < currentBatchSize; i++) {
          statement.setDouble(i + 1, rows[rowsOffset + i]);
        }
        idle();
        ResultSet fetcher = statement.executeQuery(ssContext);
        try {
          while (fetcher.next()) {
            idle();
            int rowCount = fetcher.getInt(1);
            if (rowCount > 0) {
              double rowId = fetcher.getDouble(2);
              StringBuilder msg = new StringBuilder();
              msg.append("Среди удаляемой информации имеются записи [").append(NumberConverter.doubleToString(rowId)).append("] из таблицы ").append(tableInfo).
                  append(", на которые есть ссылки (количество ").append(rowCount).append(") в таблице ").append(refTable).append(", поле \"").
                  append(dirField.getCaption()).append("\".\r\nУдалите ссылки, а затем повторите удаление записей в данной таблице.");
              // An empty custom message lets the generated text be the message. Otherwise the
              // custom text leads and the generated text goes into the detail.
              if (Strings.isVoid(checkReferencesMessage))
                throw new DeleteEngineException(msg.toString());
              else
                throw new DeleteEngineException(checkReferencesMessage).detail(msg.toString());
            }
          }
        } finally {
          fetcher.close();
        }
      } catch (DeleteEngineException e) {
        // the refusal itself, with its caller-supplied message, goes out as it is (CheckDeleteRow reports it per row)
        throw e;
      } catch (Exception e) {
        // Query or driver failures are reported with the raw names, captions and ids of both
        // tables and of the field, so the broken reference configuration can be found.
        StringBuilder sb = new StringBuilder();
        sb.append("Ошибка при проверке ссылочной целостности таблицы '").append(tableInfo.getRawName()).append("' (")
                .append(tableInfo.getCaption()).append(" [").append((long) tableInfo.getNodeId()).append("])");
        sb.append("\nдля поля '").append(dirField.getRawName()).append("' (")
                .append(dirField.getCaption()).append(" [").append(dirField.getId()).append("])");
        sb.append(" таблицы '").append(refTable.getRawName()).append("' (")
                .append(refTable.getCaption()).append(" [").append((long) refTable.getNodeId()).append("])");
        throw new InformException(sb.toString(), e);
      } finally {
        statement.close();
      }
    }
  }

  /**
   * Проверяет ссылочную целостность таблицы tableInfo для записей rows
   *
   * @param tableInfo информация таблицы
   * @param rows строки таблицы tableInfo
   */
  private void checkReferringIntegrity(TableDescriptor tableInfo, double[] rows) throws SQLException, InformException
  {
    // Throwing variant used on the non-replication path. It stops at the first referencing row
    // found for any field of any referencing table.
    try {
      if (!tableInfo.isCheckReferringIntegrity() || disableChecking)
        return;
      double[] refTables = tableInfo.getReferences(ssHost);
      if (refTables == null || refTables.length == 0)
        return;
      for (double refNodeId: refTables) {
        idle();
        TableDescriptor refTable = TableDescriptor.getIfExists(refNodeId);
        if (skipCheck(refTable, refNodeId) || refTable == null)
          continue;
        int checkedReferencesCount = 0;
        for (FieldDescriptor f: refTable.getFields()) {
          if (f.isVirtual() || f.getType() != DataType.DIRECTORY || f.getReferenceId() != tableInfo.getNodeId() || f.isDontCheckRefs())
            continue;
          checkedReferencesCount++;
          processCheckReferringIntegrityFor(tableInfo, rows, refTable, f);
        }
        if (checkedReferencesCount == 0) // нет проверяемых ссылок в таблице refTable
          TableDirectoryDependencis.incErrorCount();
      }
    } catch (IOException ex) {
      throw InformException.wrap(ex);
    }
  }

  /**
   * Формирует часть строки с ошибкой из-за нарушения ссылочной целостности
   *
   * @param tableInfo информация таблицы
   * @param rows строки таблицы tableInfo
   * @exception InformException
   * @exception SQLException
   */
  private void getReferringIntegrityDetail(TableDescriptor tableInfo, double[] rows, StringBuilder msg) throws SQLException, InformException
  {
    // Same text building as the replication detail method. checkAllReferringIntegrity runs it only
    // after a check has already failed, to list every reference.
    try {
      if (!tableInfo.isCheckReferringIntegrity() || disableChecking)
        return;
      double[] refTables = tableInfo.getReferences(ssHost);
      if (refTables == null || refTables.length == 0)
        return;
      double lastId = 0;
      boolean lastIdInvalid = true;
      for (double refNodeId: refTables) {
        idle();
        TableDescriptor refTable = TableDescriptor.getIfExists(refNodeId);
        if (skipCheck(refTable, refNodeId) || refTable == null)
          continue;
        int checkedReferencesCount = 0;
        for (FieldDescriptor f: refTable.getFields()) {
          if (f.isVirtual() || f.getType() != DataType.DIRECTORY || f.getReferenceId() != tableInfo.getNodeId() || f.isDontCheckRefs())
            continue;
          checkedReferencesCount++;
          DatabaseConnection db = connectionManager.getConnection(refTable.getDbId(), "DeleteEngine::checkReferringIntegrity");
          SqlStringBuilder sql = new SqlStringBuilder();
          sql.append("select count(").append(f).append("), ").append(f).append(" from ").appendFull(refTable).append(" where ");
          if (refNodeId == tableInfo.getNodeId())
            sql.append(refTable.getRecordIdField()).append("<>").append(f).append(" and ");
          sql.append(f).append(" in (?");
          String sqlPrefix = sql.toString();
          String sqlSuffix = ") group by "+f.getRawName()+" having count("+f.getRawName()+")>0";
          int rowsLeft = rows.length;
          while (rowsLeft > 0) {
            int rowsOffset = rows.length - rowsLeft;
            int currentBatchSize = Math.min(1000, rowsLeft);
            rowsLeft -= currentBatchSize;
            StringBuilder sqlFull = new StringBuilder(sqlPrefix);
            for (int i = 1; i < currentBatchSize; i++)
              sqlFull.append(",?");
            sqlFull.append(sqlSuffix);
            PreparedStatement statement = db.prepareStatement("DeleteEngine.getReferringIntegrityDetail", sqlFull.toString());
            try {
              statement.setQueryTimeout();
              for (int i = 0; i < currentBatchSize; i++) {
                statement.setDouble(i + 1, rows[rowsOffset + i]);
              }
              idle();
              ResultSet fetcher = statement.executeQuery(ssContext);
              try {
                while (fetcher.next()) {
                  idle();
                  int rowCount = fetcher.getInt(1);
                  if (rowCount > 0) {
                    double rowId = fetcher.getDouble(2);
                    if (lastId != rowId || lastIdInvalid) {
                      if (lastIdInvalid)
                        msg.append("\nна запись ").append(NumberConverter.doubleToString(rowId)).append(" из таблицы ").append(tableInfo).append(" есть ссылки:");
                      else
                        msg.append("\nна запись ").append(NumberConverter.doubleToString(rowId)).append(" из таблицы ").append(NumberConverter.doubleToString(tableInfo.getNodeId())).append(':');
                      lastId = rowId;
                      lastIdInvalid = false;
                    }
                    msg.append("\n\t").append(rowCount).append("шт в таблице ").append(refTable).append(" по полю \"").append(f.getCaption()).append('"');
                    if (msg.length() > MSG_LENGTH_LIMIT) {
                      msg.append("\n... <дигностика ссылочной целостности приведена не полностью>");
                      return;
                    }
                  }
                }
              } finally {
                fetcher.close();
              }
            } finally {
              statement.close();
            }
          }
        }
        if (checkedReferencesCount == 0) // нет проверяемых ссылок в таблице refTable
          TableDirectoryDependencis.incErrorCount();
      }
    } catch (IOException ex) {
      throw InformException.wrap(ex);
    }
  }

  // cache
  private TableDescriptor lastTableDescriptor;

  /**
   * Проверяет, нужно ли удаление строки rowId из таблицы tableId
   *
   * @param tableId номер таблицы
   * @param rowId идентификатор строки
   * @return нужно ли удаление
   * @throws InformException
   */
  private boolean needDelete(double tableId, double rowId) throws InformException, SQLException
  {
    // Existence test for a numeric row id. A descriptor that cannot be loaded is logged and
    // treated as "row absent", so the row is not queued.
    TableDescriptor tableInfo;
    try {
      tableInfo = TableDescriptor.get(tableId);
    } catch (Throwable ex) {
      Core.logger.error(null, ex);
      return false;
    }
    idle();
    DatabaseConnection db = connectionManager.getConnection(tableInfo.getDbId(), "DeleteEngine::needDelete");
    // формируем запрос и выполняем
    SqlStringBuilder sqlText = new SqlStringBuilder();
    sqlText.append("select ").append(tableInfo.getRecordIdField()).append(" from ").appendFull(tableInfo).append(" where ").append(tableInfo.getRecordIdField()).append("=?");
    PreparedStatement statement = db.prepareStatement("DeleteEngine.needDelete", sqlText.toString());
    try {
      statement.setQueryTimeout();
      statement.setDouble(1, rowId);
      idle();
      ResultSet fetcher = statement.executeQuery(ssContext);
      try {
        idle();
        // Only the existence of a first result row matters.
        return fetcher.next();
      } finally {
        fetcher.close();
      }
    } finally {
      statement.close();
    }
  }

  /**
   * Генерация списка полей и условий where из строки составного ключа таблицы tableInfo
   *
   * @param intricateKey байтовый массив содержащий строку составного ключа таблицы tableInfo
   * @param tableInfo дескриптор таблицы, содержащей строку составного ключа intricateKey
   * @param fields список полей ключа
   * @param where текст секции where
   * @param parameters параметры секции where
   *
   * @return количество полей ключа
   * @throws IOException
   */
  private int generateIntricateFields(byte[] intricateKey, TableDescriptor tableInfo, SqlStringBuilder fields, SqlStringBuilder where, SqlParameterList parameters) throws IOException
  {
    // Reads the tagged key as pairs: a field id, then a value whose tag selects how it is bound.
    // The field list and the WHERE text are both built from the key. For example, a key with field
    // A as a double and field B tagged 10 gives "A=? AND B IS NULL" with one double parameter.
    TaggedReader in = new TaggedReader(intricateKey);
    // comma starts as a space, so the first field is preceded by a space and every later one by a
    // comma.
    char comma = ' ';
    String and = "";
    int fieldCount = 0;
    while (in.next()) {
      int fieldId = in.getInt();
      fieldCount++;
      FieldDescriptor fieldInfo = tableInfo.getExistingFieldDescriptor(fieldId);
      if (fields != null) {
        fields.append(comma).append(fieldInfo);
        comma = ',';
      }
      // Without a WHERE builder or a parameter list, only the field list is produced.
      if (where == null || parameters == null)
        continue;
      where.append(and).append(fieldInfo);
      and = " AND ";
      switch (in.getNextTag()) {
        case 13: {
          SqlParameter value = new SqlParameter();
          parameters.add(value);
          where.append("=?");
          value.setString(in.getAnsi());
          continue;
        }
        case 24: {
          SqlParameter value = new SqlParameter();
          parameters.add(value);
          where.append("=?");
          value.setUnicode(in.getUnicode());
          continue;
        }
        case 12: {
          SqlParameter value = new SqlParameter();
          parameters.add(value);
          where.append("=?");
          value.setDouble(in.getDouble());
          continue;
        }
        case 11: {
          SqlParameter value = new SqlParameter();
          parameters.add(value);
          where.append("=?");
          value.setInteger(in.getInt());
          continue;
        }
        case 15: {
          SqlParameter value = new SqlParameter();
          parameters.add(value);
          where.append("=?");
          value.setBlob(in.getRaw());
          continue;
        }
        case 14: {
          SqlParameter value = new SqlParameter();
          parameters.add(value);
          where.append("=?");
          value.setDateTime(in.getDouble());
          continue;
        }
        case 10: {
          where.append(" IS NULL");
          continue;
        }
      }
    }
    // Counts every field id read, whether or not conditions were written.
    return fieldCount;
  }

  /**
   * Проверяет, нужно ли удаление строки в таблице tableInfo.
   * Записи определяются составным ключом intricateKey
   *
   * @param tableId номер таблицы
   * @param intricateKey байтовый массив содержащий строку первичного ключа таблицы tableInfo ("внутренний первичный ключ")
   * @return проверяет, нужно ли удаление строки в таблице tableInfo
   * @throws InformException
   * @throws SQLException
   * @throws IOException
   */
  private boolean needDelete(double tableId, byte[] intricateKey) throws InformException, SQLException, IOException
  {
    // Existence test for a composite key: selects the key fields of rows that match every key
    // value.
    TableDescriptor tableInfo;
    try {
      tableInfo = TableDescriptor.get(tableId);
    } catch (Throwable ex) {
      Core.logger.error(null, ex);
      return false;
    }
    idle();
    DatabaseConnection db = connectionManager.getConnection(tableInfo.getDbId(), "DeleteEngine::needDelete");
    // генерируем SQL-запрос
    SqlCommand command = new SqlCommand();
    SqlStringBuilder sqlFields = new SqlStringBuilder();
    SqlStringBuilder sqlWhere = new SqlStringBuilder();
    // The generated parameters go straight into the command, in the same order as the placeholders
    // in the WHERE text.
    generateIntricateFields(intricateKey, tableInfo, sqlFields, sqlWhere, command.params);
    command.sqlText.append("select ").append(sqlFields).append(" from ").appendFull(tableInfo).append(" where ").append(sqlWhere);
    command.setTableDescriptor(tableInfo);
    // формируем запрос и выполняем
    ClosableResult closableResult = command.executeQuery(ssContext, db);
    try {
      idle();
      return closableResult.getResultSet().next();
    } finally {
      closableResult.close();
    }
  }

  /**
   * Удаление строк
   *
   * @throws SQLException
   */
  private void processDelete() throws SQLException, InformException, IOException
  {
    if (rowList.hasTables()) {
      double[] tables = rowList.getTables();
      for (double tableId: tables) {
        TableDescriptor tableInfo;
        try {
          tableInfo = TableDescriptor.get(tableId);
        } catch (Throwable ex) {
          Core.logger.error(null, ex);
          continue;
        }
        if (tableInfo.getRecordIdField() == null) {
          throw new DeleteEngineException("В таблице "+tableInfo.toString()+" отсутвует первичный ключ");
        }
        idle();
        checkPermissions(tableId);
        double[] rows = rowList.getRows(tableId);
        if (rows == null || rows.length == 0)
          continue;
        // Numeric rows are checked for incoming references table by table, right before their own
        // delete, and a violation stops the delete before any SQL for that table runs.
        checkReferringIntegrity(tableInfo, rows);
        DatabaseConnection db = connectionManager.getConnection(tableInfo.getDbId(), "DeleteEngine::processDelete");
        SqlCommandBatch command = new SqlCommandBatch();
        SqlStringBuilder sqlText = new SqlStringBuilder();
        sqlText.append("delete from ").appendFull(tableInfo).append(" where ").append(tableInfo.getRecordIdField().getRawName()).append("=?");
        command.setSql(sqlText.toString(), 1);
        // blobfs, batching and journal steps follow the same order as in applyReplica: files
        // first, then the batch entry, then the journal.
        for (double rowId: rows) {
          // файлы
          if (blobfs != null)
            blobfs.delete(ssContext, db, tableInfo, rowId);
          // строка
          command.addBatch(db, ssContext);
          command.getParameters().setDouble(0, rowId);
          // синхронизация
          if (changeNotifier != null) {
            changeNotifier.add(tableId, 2, rowId, null);
          }
        }
        idle();
        if (!command.isEmpty())
          command.execute(db, ssContext);
        idle();
      }
    }
    // Composite-key rows get a permission check but no reference check before their per-row
    // deletes.
    if (rowList.hasIntricateTables()) {
      double[] tables = rowList.getIntricateTables();
      for (double tableId: tables) {
        TableDescriptor tableInfo;
        try {
          tableInfo = TableDescriptor.get(tableId);
        } catch (Throwable ex) {
          Core.logger.error(null, ex);
          continue;
        }
        idle();
        checkPermissions(tableId);
        byte[][] rows = rowList.getIntricateRows(tableId);
        if (rows == null || rows.length == 0)
          continue;
        DatabaseConnection db = connectionManager.getConnection(tableInfo.getDbId(), "DeleteEngine::processDelete");
        SqlCommandBatch command = new SqlCommandBatch();
        for (byte[] rowId: rows) {
          SqlCommand cmd = new SqlCommand();
          cmd.sqlText.append("delete from ").appendFull(tableInfo).append(" where ");
          generateIntricateFields(rowId, tableInfo, null, cmd.sqlText, cmd.params);
          command.add(cmd, db, ssContext);
        }
        idle();
        if (!command.isEmpty())
          command.execute(db, ssContext);
        idle();
      }
    }
  }

  /**
   * Проверка удаления одной строки
   *
   * @param tableNodeId номер таблицы
   * @param rowId идентификатор строки
   */
  public void checkDeleteRow(double tableNodeId, double rowId) throws InformException, SQLException
  {
    // Queues the row and runs related-row processing for it and for every row that element
    // enumeration appends, then runs the integrity check. The related rows and link records are
    // actually deleted along the way.
    idle();
    checkPermissions(tableNodeId);
    checkingRows = new ProcessingTableRowList();
    /*
    использует ProcessingTableRowList rowList
    в итоге отмечает набор записей на удаление
    */
    int index = rowList.tableRows.size();
    rowList.add(tableNodeId, rowId);
    TableDescriptor tableInfo;
    for (int i = index; i < rowList.tableRows.size(); i++) {
      ProcessingTableRowList.TableRow tableRow = rowList.tableRows.get(i);
      try {
        tableInfo = TableDescriptor.get(tableRow.table);
      } catch (Throwable ex) {
        Core.logger.error(null, ex);
        // A descriptor failure returns before the integrity check, leaving the already queued rows
        // in place.
        return;
      }
      // проверяем элемент фенекса и связи
      if (processedRows.contains(tableInfo.getNodeId(), tableRow.row))
        continue;
      processRelatedRows(tableInfo, new double[]{tableRow.row});

      // удаление элементов фенекса
      if (tableInfo.isCascadeDeleteElements())
        enumElements(tableInfo, tableRow.row);
    }
    // проверяем ссылочную целостность
    checkAllReferringIntegrity();
  }

  /**
   * First pass: throws at the first violation. On failure, a second pass collects reference counts
   * for every checked table. If that pass produces no text, the original exception is rethrown
   * unchanged.
   */
  protected void checkAllReferringIntegrity() throws SQLException
  {
    if (disableChecking)
      return;
    try {
      for (ProcessingTableRowList.TableRows tableRows: checkingRows.hash) {
        TableDescriptor tableDescriptor = TableDescriptor.get(tableRows.tableNodeId);
        checkReferringIntegrity(tableDescriptor, tableRows.toArray());
      }
    } catch (DeleteEngineException e) {
      // длинный расчет
      StringBuilder msg = new StringBuilder();
      for (ProcessingTableRowList.TableRows tableRows: checkingRows.hash) {
        TableDescriptor tableDescriptor = TableDescriptor.get(tableRows.tableNodeId);
        getReferringIntegrityDetail(tableDescriptor, tableRows.toArray(), msg);
      }
      if (msg.length() == 0)
        throw e;
      StringBuilder detail = new StringBuilder();
      detail.append("Нарушена ссылочная целостность:").append(msg);
      throw new DeleteEngineException(e.getMessage(), e)
              .detail(detail.toString());
    }
  }

  /**
   * Table ids that are absent from the metadata. They are remembered so that element traversal
   * does not look them up again, and the set is never cleared.
   */
  private final DoubleSet missingNodes = new DoubleSet();

  /**
   * Использует hasElements / удаляет все записи фенекса
   *
   * @param tableInfo информация таблицы
   * @param row идентификатор строки
   * @throws InformException
   * @throws SQLException
   */
  private void enumElements(TableDescriptor tableInfo, double row) throws InformException, SQLException
  {
    // The helper is created on first use and reused for later rows of the same engine.
    if (hasElements == null)
      hasElements = new PhenixLinks.HasElements(ssContext, connectionManager);
    // нет таблиц с настроенной связью "Имя фенекса"
    if (!hasElements.hasElements(tableInfo))
      return;
    DatabaseConnection connection = connectionManager.getConnection(tableInfo.getDbId(), "DeleteEngine::enumElements");
    // data
    SqlExecutor selectRight = PhenixLinks.createSelectRightTableExecutor(ssContext, 1, connection);
    SqlExecutor deleteLeft = PhenixLinks.createLeftDeleteExecutor(ssContext, 1, connection);
    SqlExecutor deleteLinked = PhenixLinks.createLeftOrRightDeleteExecutor(ssContext, 2, connection);
    // rows
    try {
      ArrayList<ProcessingTableRowList.TableRow> elements = new ArrayList<>();
      ProcessingTableRowList.TableRow rec = new ProcessingTableRowList.TableRow(tableInfo.getNodeId(), row);
      elements.add(rec);
      // Breadth-first walk over a list that grows while it is read. For each element, its
      // right-side linked rows are appended, and then its link records are deleted.
      for (int i = 0; i < elements.size(); i++) {
        ProcessingTableRowList.TableRow p_rec = elements.get(i);
        selectRight.params.get(0).setDouble(p_rec.table);
        selectRight.params.get(1).setDouble(p_rec.row);
        ResultSet fetch = selectRight.executeQueryCached();
        try {
          while (fetch.next()) {
            double rTable = fetch.getDouble(1);
            double rRow = fetch.getDouble(2);
            // Linked rows of tables unknown to the metadata are neither followed nor queued.
            if (missingNodes.contains(rTable))
              continue;
            if (MtdEngine.getNode(rTable) == null) {
              missingNodes.add(rTable);
              continue;
            }
            rec = new ProcessingTableRowList.TableRow(rTable, rRow);
            elements.add(rec);
          }
          // удаление связи (левая таблица)
          deleteLeft.params.get(0).setDouble(p_rec.table);
          deleteLeft.params.get(1).setDouble(p_rec.row);
          // удаление связи
          deleteLinked.params.get(0).setDouble(p_rec.table);
          deleteLinked.params.get(1).setDouble(p_rec.row);
          deleteLinked.params.get(2).setDouble(p_rec.table);
          deleteLinked.params.get(3).setDouble(p_rec.row);
          deleteLeft.executeUpdateCached();
          deleteLinked.executeUpdateCached();
        } finally {
          fetch.close();
        }
      }
      // добавляем "лишнее" на удаление
      for (int i = 1; i < elements.size(); i++) {
        ProcessingTableRowList.TableRow r = elements.get(i);
        rowList.add(r.table, r.row);
      }
    } finally {
      // The executors are closed even when traversal throws.
      selectRight.close();
      deleteLeft.close();
      deleteLinked.close();
    }
  }

  private boolean cancelThrowed;

  /**
   * With a host, cancellation is left to the host. Otherwise a thread interrupt raises
   * CancelRequestException once. After that, cancelThrowed stays true and later calls no longer
   * throw.
   */
  private void idle()
  {
    if (ssHost != null)
      ssHost.idle();
    else if (!cancelThrowed && Thread.currentThread().isInterrupted()) {
      cancelThrowed = true;
      throw new CancelRequestException();
    }
  }

  /**
   * Only applyReplica looks at this flag.
   */
  private boolean logDeletingRecords = false;

  /**
   * Установить логирование удаляемых записей
   *
   * @param logDeletingRecords - логировать?
   */
  public void setLogDeletingRecords(boolean logDeletingRecords)
  {
    this.logDeletingRecords = logDeletingRecords;
  }

  //
  // Обработка нарушенной ссылочной целостности
  //

  static class ViolationReferringIntegrityReference implements DoubleHash.Entry
  {
    /**
     * Violations per referencing table. The dirFields and counts lists run in parallel, and
     * counts[i] is the number of referencing rows found through dirFields[i].
     */
    final TableDescriptor refTable;
    final ArrayList<FieldDescriptor> dirFields;
    final IntegerList counts;

    public ViolationReferringIntegrityReference(TableDescriptor refTable, FieldDescriptor dirField)
    {
      this.refTable = refTable;
      dirFields = new ArrayList<>(1);
      dirFields.add(dirField);
      counts = new IntegerList(1);
      counts.add(1);
    }

    /**
     * A field already listed, matched by id, gets its count increased. A new field is appended
     * with count 1.
     */
    void add(FieldDescriptor dirField)
    {
      int size = dirFields.size();
      for (int i = 0; i < size; i++) {
        FieldDescriptor f = dirFields.get(i);
        if (f.getId() == dirField.getId()) {
          counts.set(i, counts.get(i) + 1);
          return;
        }
      }
      dirFields.add(dirField);
      counts.add(1);
    }

    @Override
    public double key()
    {
      return refTable.getNodeId();
    }
  }

  /**
   * Violations for one deleted record, keyed by record id and holding one entry per referencing
   * table id.
   */
  static class ViolationReferringIntegrityRecord extends DoubleHash<ViolationReferringIntegrityReference> implements DoubleHash.Entry
  {
    final double recordId;

    ViolationReferringIntegrityRecord(double recordId, TableDescriptor refTable, FieldDescriptor dirField)
    {
      this.recordId = recordId;
      add(new ViolationReferringIntegrityReference(refTable, dirField));
    }

    void add(TableDescriptor refTable, FieldDescriptor dirField)
    {
      ViolationReferringIntegrityReference ref = get(refTable.getNodeId());
      if (ref == null)
        add(new ViolationReferringIntegrityReference(refTable, dirField));
      else
        ref.add(dirField);
    }

    @Override
    public double key()
    {
      return recordId;
    }
  }

  /**
   * Violations for one deleted table, keyed by table id. count totals every violation added,
   * starting at 1 for the constructor's record.
   */
  static class ViolationReferringIntegrityTable extends DoubleHash<ViolationReferringIntegrityRecord> implements DoubleHash.Entry
  {
    final TableDescriptor table;
    int count;

    ViolationReferringIntegrityTable(TableDescriptor table, double recordId, TableDescriptor refTable, FieldDescriptor dirField)
    {
      this.table = table;
      count = 1;
      add(new ViolationReferringIntegrityRecord(recordId, refTable, dirField));
    }

    void add(double recordId, TableDescriptor refTable, FieldDescriptor dirField)
    {
      ViolationReferringIntegrityRecord ref = get(recordId);
      if (ref == null)
        add(new ViolationReferringIntegrityRecord(recordId, refTable, dirField));
      else
        ref.add(refTable, dirField);
      count++;
    }

    @Override
    public double key()
    {
      return table.getNodeId();
    }
  }

  /**
   * Inserts one violation into the tree, creating table and record nodes as needed. For example,
   * two rows of table R that reference row 42 of T through field F end up as one T node, one
   * record 42 and one R entry with counts [2].
   */
  void addViolationReferringIntegrity(TableDescriptor table, double recordId, TableDescriptor refTable, FieldDescriptor dirField)
  {
    ViolationReferringIntegrityTable ref = vri.get(table.getNodeId());
    if (ref == null)
      vri.add(new ViolationReferringIntegrityTable(table, recordId, refTable, dirField));
    else
      ref.add(recordId, refTable, dirField);
    vriCount++;
  }

  /**
   * Violation tree keyed by deleted table id. The public replication check recreates it, and it
   * must exist before addViolationReferringIntegrity runs.
   */
  private DoubleHash<ViolationReferringIntegrityTable> vri;
}
